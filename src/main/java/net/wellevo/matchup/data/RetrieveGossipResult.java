/*
 * Pairs a paged set of gossip items with an array of gossip icons.
 */
package net.wellevo.matchup.data;

import net.wellevo.matchup.models.PagedResultsDTO;

public class RetrieveGossipResult {
    public PagedResultsDTO<EncryptedGossipItem> Gossips;
    public GossipIcon[] Icons;
}
