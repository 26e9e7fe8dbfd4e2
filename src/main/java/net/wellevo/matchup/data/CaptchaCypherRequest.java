/*
 * Pairs a captcha cypher string with a code string.
 */
package net.wellevo.matchup.data;

public class CaptchaCypherRequest {
    public String CaptchaCypher;
    public String Code;
}
