/*
 * Holds a feedback subject and its content as two strings.
 */
package net.wellevo.matchup.data;

public class FeedbackRequest {
    public String Content;
    public String Subject;
}
