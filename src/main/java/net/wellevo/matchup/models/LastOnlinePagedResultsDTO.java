/*
 * Paged result whose Results array holds LastOnlineUserDTO entries.
 */
package net.wellevo.matchup.models;

public class LastOnlinePagedResultsDTO extends PagedResultsDTO<LastOnlineUserDTO> {
}
