package net.wellevo.matchup.models;

/**
 * Representing a single data object for a translation
 */
public class TranslationDTO {

    /**
     * Locale the translation applies to.
     */
    public String Locale;

    public String Key;

    public String Translation;

    public String Source;

}
