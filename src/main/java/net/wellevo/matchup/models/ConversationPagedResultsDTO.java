/*
 * Paged result whose Results array holds UserInteractionDTO entries.
 */
package net.wellevo.matchup.models;

public class ConversationPagedResultsDTO extends PagedResultsDTO<UserInteractionDTO> {
}
