/*
 * Two nullable follow flags for a user: IsFollowing and IsFollower.
 */
package net.wellevo.matchup.models;

public class PersonalUserDTO {
    public Boolean IsFollowing;
    public Boolean IsFollower;
}
