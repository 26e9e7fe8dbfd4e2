/*
 * Minimal user record with id, nickname, thumbnail and a nullable approval flag.
 */
package net.wellevo.matchup.models;

public class BasicUserDTO {
    public Boolean IsApproved;

    public String Nickname;
    public String Thumbnail;
    public String UserId;
}
