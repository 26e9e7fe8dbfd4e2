/*
 * Online status of one user id: a nullable online flag and last-online text.
 */
package net.wellevo.matchup.models;

public class LastOnlineUserDTO {
    public Boolean IsOnline;
    public String LastOnline;
    public String UserId;
}
