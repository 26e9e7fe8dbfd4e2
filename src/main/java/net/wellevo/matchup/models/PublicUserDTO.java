/*
 * Public profile fields of a user, which can be reduced to the basic id, nickname, thumbnail and
 * approval view.
 */
package net.wellevo.matchup.models;

public class PublicUserDTO {
    public String UserId;
    public String Description;
    public String Nickname;
    public String Location;
    public String Birthdate;
    public String LastOnline;
    public int AmountOfFollowers;
    public int AmountOfPublicImages;
    public int AmountOfGossips;
    public Boolean IsOnline;
    public Boolean IsApproved;
    public String Thumbnail;

    /**
     * Builds a new BasicUserDTO that shares these four values; the counts, description and other
     * fields are left out.
     */
    public BasicUserDTO asBasicUserDTO() {
        BasicUserDTO result = new BasicUserDTO();
        result.Thumbnail = this.Thumbnail;
        result.Nickname = this.Nickname;
        result.UserId = this.UserId;
        result.IsApproved = this.IsApproved;
        return result;
    }
}
