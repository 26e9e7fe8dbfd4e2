/*
 * Paged result whose Results array holds UserMessageRepresentationDTO entries.
 */
package net.wellevo.matchup.models;

public class UserMessageRepresentationPagedResultsDTO extends PagedResultsDTO<UserMessageRepresentationDTO> {
}
