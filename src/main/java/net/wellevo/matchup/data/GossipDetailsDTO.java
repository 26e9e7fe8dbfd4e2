/*
 * Extends EncryptedGossipItem with an Icon string beside the inherited IconId.
 */
package net.wellevo.matchup.data;

public class GossipDetailsDTO extends EncryptedGossipItem {
    public String Icon;
}
