/*
 * PATCH body for one unit: the comment JSON, the target text and the state.
 */
package net.wellevo.matchup.translate.models;

public class UpdateTermDTO {
    public String translator_comment;
    public String target_f;
    public int state;
}
