/*
 * Per-image metadata: id, timestamp text, like count, privacy flag and approval state.
 */
package net.wellevo.matchup.models;

public class ImageDetailsDTO {
    public String ImageId;
    public String DateTime;
    public int AmountOfLikes;
    public Boolean IsPrivate;
    public String ApprovalState;
}
