/*
 * Combines a user's personal follow flags with their public profile.
 */
package net.wellevo.matchup.models;

public class UserDTO {
    public PersonalUserDTO Personal;
    public PublicUserDTO Public;
}
