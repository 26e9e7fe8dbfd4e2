/*
 * Pairs an icon id with its icon string; RetrieveGossipResult holds an array of these.
 */
package net.wellevo.matchup.data;

public class GossipIcon {
    public String IconId;
    public String Icon;
}
