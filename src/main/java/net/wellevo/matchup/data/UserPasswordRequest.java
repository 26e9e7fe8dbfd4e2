/*
 * Holds a username and a password; ResetPasswordRequest extends it.
 */
package net.wellevo.matchup.data;

public class UserPasswordRequest {
    public String Username;
    public String Password;
}
