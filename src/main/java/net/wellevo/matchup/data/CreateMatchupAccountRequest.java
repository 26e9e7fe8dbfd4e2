/*
 * Groups a username, a password and a nested CaptchaCypherRequest.
 */
package net.wellevo.matchup.data;

public class CreateMatchupAccountRequest {
    public String Username;
    public String Password;
    public CaptchaCypherRequest Captcha;
}
