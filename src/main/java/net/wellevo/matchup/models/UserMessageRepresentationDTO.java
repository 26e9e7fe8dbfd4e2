/*
 * Chat message record whose helpers compare From and To, ignoring case, against the current user
 * id from ServiceProvider.
 */
package net.wellevo.matchup.models;

import net.wellevo.matchup.services.ServiceProvider;

public class UserMessageRepresentationDTO {
    public String Id;
    public MessageContentType Type;
    public String DateTime;
    public String To;
    public Object Content;
    public String From;

    public Boolean WasReceived;
    public String Tag;

    public boolean getFromMe() {
        if (this.From == null)
            return false;
        return this.From.equalsIgnoreCase(ServiceProvider.getInstance().getUserId());
    }

    /**
     * Gossip returns To. Otherwise it returns the other party, so a From equal to the current id
     * with To "u2" gives "u2". If either end is missing, it returns null.
     */
    public String getUserId() {
        if (this.Type == MessageContentType.Gossip)
            return this.To;
        if (this.From == null || this.To == null)
            return null;
        return this.From.equalsIgnoreCase(ServiceProvider.getInstance().getUserId()) ?
                this.To : this.From;
    }
}
