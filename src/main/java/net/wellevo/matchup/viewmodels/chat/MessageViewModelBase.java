/*
 * Shared state of a chat message: sender and sent flags, timestamp, tag, id, and receipt and
 * animation flags. Changes to fromMe, dateTime, hasSent and wasReceived fire events, while tag, id
 * and the animation flag are set without notice. updateContent is an empty hook that subclasses
 * override to apply new content.
 */
package net.wellevo.matchup.viewmodels.chat;

import java.util.Date;

import net.wellevo.matchup.viewmodels.ViewModelBase;

public class MessageViewModelBase extends ViewModelBase {

    private Boolean fromMe;
    /**
     * Starts false, while fromMe starts null until set.
     */
    private Boolean hasSent = false;
    private Date dateTime;
    private String tag;
    private String id;
    private boolean wasReceived;

    public MessageViewModelBase() {
    }



    public Boolean getFromMe() {
        return fromMe;
    }

    public void setFromMe(Boolean fromMe) {
        Boolean old = this.fromMe;
        this.fromMe = fromMe;
        firePropertyChange("fromMe", old, fromMe);
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        Date old = this.dateTime;
        this.dateTime = dateTime;
        firePropertyChange("dateTime", old, this.dateTime);
    }


    public String getTag() {

        return tag;
    }

    public void setTag(String tag) {

        this.tag = tag;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getHasSent() {
        return this.hasSent;
    }

    public void setHasSent(Boolean hasSent) {
        Boolean old = this.hasSent;
        this.hasSent = hasSent;
        firePropertyChange("hasSent", old, hasSent);
    }

    public void updateContent(Object content) {
    }


    @Override
    public boolean equals(Object otherObject) {

        // Two messages are equal when both ids are non-null and match, or else when both tags are
        // non-null and match. For example, ids null and 7 with tag x on both are equal through the
        // tag.
        if (otherObject instanceof MessageViewModelBase) {
            if (getId() != null &&
                    ((MessageViewModelBase) otherObject).getId() != null &&
                    getId().equals(((MessageViewModelBase) otherObject).getId())
                    ) {
                return true;
            }
            if(getTag() != null
                    && ((MessageViewModelBase) otherObject).getTag() != null
                    && getTag().equals(((MessageViewModelBase) otherObject).getTag())
                    ) {
                return true;
            }
        }
        return false;
    }

    public boolean getWasReceived() {
        return wasReceived;
    }

    public void setWasReceived(boolean wasSent) {
        Boolean old = this.wasReceived;
        this.wasReceived = wasSent;
        firePropertyChange("wasReceived", old, wasReceived);
    }

    private boolean isAnimated;
    /**
     * getIsAnimated and isAnimated return the same field.
     */
    public boolean getIsAnimated() {
        return isAnimated;
    }
    public boolean isAnimated() {
        return isAnimated;
    }

    public void setAnimated(boolean animated) {
        isAnimated = animated;
    }

}
