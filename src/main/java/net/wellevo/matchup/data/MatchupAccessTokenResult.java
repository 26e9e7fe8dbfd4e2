/*
 * Holds a token response; the lowercase field names match the OAuth2 token response keys.
 */
package net.wellevo.matchup.data;

public class MatchupAccessTokenResult {
    public String access_token;
    public String refresh_token;
    public String token_type;
    public int expires_in;
}
