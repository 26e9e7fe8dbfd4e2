/*
 * Adds a new password to the username and password inherited from UserPasswordRequest.
 */
package net.wellevo.matchup.data;

public class ResetPasswordRequest extends UserPasswordRequest {
    public String NewPassword;
}
