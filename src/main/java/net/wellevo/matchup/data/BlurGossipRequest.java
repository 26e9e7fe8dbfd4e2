/*
 * Plain holder pairing a user id with a gossip id.
 */
package net.wellevo.matchup.data;

public class BlurGossipRequest {
    public String UserId;
    public String GossipId;
}
