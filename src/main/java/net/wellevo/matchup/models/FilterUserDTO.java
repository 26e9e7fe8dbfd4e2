/*
 * Basic user extended with online status, last-online text, location and gossip count.
 */
package net.wellevo.matchup.models;

public class FilterUserDTO extends BasicUserDTO {
    public Boolean IsOnline;
    public String LastOnline;
    public String Location;
    /**
     * Redeclares IsApproved, hiding the inherited field; asBasicUserDTO copies this one.
     */
    public Boolean IsApproved;

    public Integer AmountOfGossips;


    public BasicUserDTO asBasicUserDTO() {
        BasicUserDTO result = new BasicUserDTO();
        result.Thumbnail = this.Thumbnail;
        result.Nickname = this.Nickname;
        result.UserId = this.UserId;
        result.IsApproved = this.IsApproved;
        return result;
    }
}
