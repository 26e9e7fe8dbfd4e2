/*
 * Holds one gossip entry's id, date, text, like count and flags; GossipDetailsDTO extends it.
 */
package net.wellevo.matchup.data;

public class EncryptedGossipItem {
    public String GossipId;
    public String Date;
    public String Text;
    public int AmountOfLikes;
    public boolean IsLikedByMe;
    public String IconId;
    public boolean IsBlurred;

}
