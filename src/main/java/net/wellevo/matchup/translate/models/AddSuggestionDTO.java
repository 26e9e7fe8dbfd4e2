/*
 * Holds the fields of an added suggestion: target_f, unit and translator_comment_f.
 */
package net.wellevo.matchup.translate.models;

public class AddSuggestionDTO {

    public String target_f, unit;
    public String translator_comment_f;
}
