/*
 * Holds a captcha cypher string alongside a captcha image string.
 */
package net.wellevo.matchup.data;

public class CaptchaImageResponse {
    public String CaptchaCypher;
    public String CaptchaImage;
}
