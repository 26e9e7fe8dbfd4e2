/*
 * Base message with a recipient and a tag; the text and image message types extend it.
 */
package net.wellevo.matchup.models;

public class UserMessageDTO {
    public String To;
    public String Tag;
}
