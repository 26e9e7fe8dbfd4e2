/*
 * Paged result whose Results array holds UserFeedItem entries.
 */
package net.wellevo.matchup.models;

import net.wellevo.matchup.http.data.UserFeedItem;

public class UserFeedPagedResultsDTO extends PagedResultsDTO<UserFeedItem> {
}
