/*
 * Bundles a FilterUserDTO with its GossipDetailsDTO, follow and like flags, and a gossip count.
 */
package net.wellevo.matchup.data;

import net.wellevo.matchup.models.FilterUserDTO;

public class FeedGossipResponse {
    public FilterUserDTO BasicUserDTO;
    public GossipDetailsDTO GossipDetailsDTO;
    public boolean IsFollowedByMe;
    public int AmountOfGossips;
    public boolean IsLikedByMe;
}
