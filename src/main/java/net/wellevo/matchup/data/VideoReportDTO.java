/*
 * Holds a user id and a screenshot string for a video report.
 */
package net.wellevo.matchup.data;

public class VideoReportDTO {
    public String UserId;
    public String Screenshot;
}
