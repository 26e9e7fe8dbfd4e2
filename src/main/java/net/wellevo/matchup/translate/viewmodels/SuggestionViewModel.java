/*
 * Wraps one suggestion from a term's comment JSON and lets the current user vote for it. It reads
 * and writes the DTO's voters list directly, and TermViewModel's metadata holds the same DTO
 * object, so a vote shows up in the JSON written back to the server.
 */
package net.wellevo.matchup.translate.viewmodels;

import java.util.List;

import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.translate.models.SuggestionMetaDataDTO;

public class SuggestionViewModel {
    /**
     * Package-visible so that TermViewModel can find this DTO in its metadata list.
     */
    final SuggestionMetaDataDTO suggestionDTO;

    public SuggestionViewModel(SuggestionMetaDataDTO suggestion) {
        suggestionDTO = suggestion;
    }

    public String getText() {
        return this.suggestionDTO.text;
    }

    public int getAmountOfVotes() {
        return this.suggestionDTO.voters.size();
    }

    /**
     * Adds the current user's ID at most once, so voting again does not raise the count.
     */
    public void addVote() {
        if (!this.suggestionDTO.voters.contains(ServiceProvider.getInstance().getUserId())) {
            this.suggestionDTO.voters.add(ServiceProvider.getInstance().getUserId());
        }
    }

    public List<String> getVoters() {
        return this.suggestionDTO.voters;
    }
}
