/*
 * Pairs a user id with an icon id; GossipItem extends it with text.
 */
package net.wellevo.matchup.data;

public class GossipUserIcon {
    public String UserId;
    public String IconId;
}
