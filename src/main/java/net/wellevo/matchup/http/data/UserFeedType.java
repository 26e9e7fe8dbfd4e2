/*
 * Fixed set of three feed entry kinds, with no fields or methods.
 */
package net.wellevo.matchup.http.data;

/**
 * Kind of a feed entry; UserFeedItem.Type holds the name.
 */
public enum UserFeedType {
    Image,
    Gossip,
    ImageApproval
}
