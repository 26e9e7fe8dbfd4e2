/*
 * Record of a user id plus the token of the page to fetch.
 */
package net.wellevo.matchup.http.data;

/**
 * Asks for one page of a user's list (images, followers, following).
 */
public class UserPagedRequest {
    public String UserId;
    public String ContinuationToken;
}
