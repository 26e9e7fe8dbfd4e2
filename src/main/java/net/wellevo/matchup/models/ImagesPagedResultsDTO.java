/*
 * Paged result whose Results array holds ImageDetailsDTO entries.
 */
package net.wellevo.matchup.models;

public class ImagesPagedResultsDTO extends PagedResultsDTO<ImageDetailsDTO> {
}
