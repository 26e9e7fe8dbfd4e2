/*
 * Holds the two fields of a changed suggestion: target_f and translator_comment_f.
 */
package net.wellevo.matchup.translate.models;

public class ChangeSuggestionDTO {

    public String target_f;
    public String translator_comment_f;
}
