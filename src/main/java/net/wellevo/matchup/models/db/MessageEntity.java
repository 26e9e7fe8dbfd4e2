/*
 * Plain data holder for a message text, together with its type and tag strings.
 */
package net.wellevo.matchup.models.db;

public class MessageEntity {

    public String Type;

    public String Message;

    public String Tag;

}
