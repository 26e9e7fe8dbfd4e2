/*
 * Holds one language's strings for fire, help and stop, plus its language value.
 */
package net.wellevo.matchup.translate.models;

public class LanguageQuestionTermDTO {
    public String fire;
    public String help;
    public String stop;
    public String language;
}
