/*
 * Reduced user profile with only nickname, birthdate and description strings.
 */
package net.wellevo.matchup.models;

public class SlimUserDTO {
    public String Nickname;
    public String Birthdate;
    public String Description;
}
