/*
 * Two-field record that pairs a user id with a gossip id.
 */
package net.wellevo.matchup.http.data;

/**
 * Names one gossip entry of one user.
 */
public class UserGossipIdentifier {
    public String UserId;
    public String GossipId;
}
