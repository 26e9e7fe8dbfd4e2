/*
 * Conversation interaction record with content, direction flags and an unread count.
 */
package net.wellevo.matchup.models;

public class UserInteractionDTO implements Comparable {
    public String MessageId;
    public MessageContentType Type;
    public String DateTime;
    public String To;
    public Object Content;
    public boolean WasReceived;
    public boolean FromMe;
    public int AmountOfUnreadMessages;

    /**
     * Orders entries by MessageId as text. An object of another type compares as equal, and a null
     * MessageId on this object throws NullPointerException.
     */
    @Override
    public int compareTo(Object o) {

        if(o instanceof UserInteractionDTO){
            return this.MessageId.compareTo(((UserInteractionDTO) o).MessageId);
        }
        return 0;
    }
}
