/*
 * Three-string record: the owner, the image and the page token.
 */
package net.wellevo.matchup.http.data;

/**
 * Asks for one page of a list that belongs to one image of a user, such as its likes.
 */
public class UserImagePagedRequest {
    public String UserId;
    public String ImageId;
    public String ContinuationToken;
}
