/*
 * Plain holder of two public fields, with no behaviour of its own.
 */
package net.wellevo.matchup.http.data;

/**
 * Asks for one page of items that come after the item with this id (null for all).
 */
public class IdentifierPagedRequest {
    public String Id;
    public String ContinuationToken;
}
