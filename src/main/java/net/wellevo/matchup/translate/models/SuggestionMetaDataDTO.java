/*
 * One suggestion stored in a term's comment JSON: its text, its user and the IDs of its voters.
 */
package net.wellevo.matchup.translate.models;

import java.util.List;

public class SuggestionMetaDataDTO {

    public String text, user;
    public List<String> voters;

}
