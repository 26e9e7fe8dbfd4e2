/*
 * Record of a name prefix plus the token of the page to fetch.
 */
package net.wellevo.matchup.http.data;

/**
 * Asks for one page of users whose name starts with Prefix.
 */
public class UserSearchPagedRequest {
    public String Prefix;
    public String ContinuationToken;
}
