/*
 * Root object of the suggestions JSON that TermViewModel stores in a unit's translator comment.
 */
package net.wellevo.matchup.translate.models;

import java.util.List;

public class TermMetaDataDTO {


    public List<SuggestionMetaDataDTO> suggestions;
}
