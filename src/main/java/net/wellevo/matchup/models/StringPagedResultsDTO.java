/*
 * Paged result of plain strings; NearbyFilterResult uses it for its Results.
 */
package net.wellevo.matchup.models;

public class StringPagedResultsDTO extends PagedResultsDTO<String> {
}
