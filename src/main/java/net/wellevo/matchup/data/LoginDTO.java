/*
 * Holds an email and a password; LoginWithMatchupNewTokenCredentials.asBasicRequest builds one.
 */
package net.wellevo.matchup.data;

public class LoginDTO {
    public String Email;
    public String Password;
}
