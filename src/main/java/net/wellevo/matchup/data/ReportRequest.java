/*
 * Holds report fields: user id, image id, reason, extra and content strings.
 */
package net.wellevo.matchup.data;

public class ReportRequest {
    public String UserId;
    public String ImageId;
    public String Reason;
    public String Extra;
    public String Content;
}
