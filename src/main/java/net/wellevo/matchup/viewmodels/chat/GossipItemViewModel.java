/*
 * Holds one gossip entry for a user: user and gossip ids, icon id, text, blur and liked-by-me
 * flags, date and like count. Each setter fires a change event only when the value differs. An
 * instance can be created from the two ids alone or filled from an EncryptedGossipItem through
 * init. getRequest packs the ids into a UserGossipIdentifier.
 */
package net.wellevo.matchup.viewmodels.chat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.wellevo.matchup.data.EncryptedGossipItem;
import net.wellevo.matchup.http.data.UserGossipIdentifier;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class GossipItemViewModel extends ViewModelBase {

    private String userId;
    private String gossipId;

    private String icon;
    private String text;
    private boolean isBlurred;
    private boolean isLikedByMe = false;
    private Date date;
    private Integer amountOfLikes;

    public GossipItemViewModel(String userId, String gossipId) {
        this.setUserId(userId);
        this.setGossipId(gossipId);
    }

    public GossipItemViewModel(String userId, EncryptedGossipItem item) {
        // The gossip id comes from the item itself, and init runs only after both ids are set.
        this(userId, item.GossipId);
        this.init(item);
    }

    /**
     * Can be called again on an existing instance; each field that changed fires its own event.
     */
    public void init(EncryptedGossipItem item) {
        setText(item.Text);
        setIcon(item.IconId);
        setAmountOfLikes(item.AmountOfLikes);
        setIsLikedByMe(item.IsLikedByMe);
        setIsBlurred(item.IsBlurred);
        try {
            // Expects day-month-year with 24-hour time, read in the default time zone. On a
            // ParseException the trace is printed and the previous date is kept, while the fields
            // set above stay updated.
            setDate(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(item.Date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String s) {
        String old = this.userId;
        this.userId = s;
        firePropertyChange("userId", old, s);
    }

    public String getGossipId() {
        return gossipId;
    }

    public void setGossipId(String gossipId) {
        String old = this.gossipId;
        this.gossipId = gossipId;
        firePropertyChange("gossipId", old, gossipId);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {

        String imgOld = this.icon;
        this.icon = icon;
        firePropertyChange("icon", imgOld, icon);
    }
    public String getText() {
        return text;
    }

    public void setText(String text) {
        String old = this.text;
        this.text = text;
        firePropertyChange("text", old, text);
    }

    public boolean getIsBlurred() {
        return isBlurred;
    }

    public void setIsBlurred(boolean blurred) {
        Boolean old = this.isBlurred;
        this.isBlurred = blurred;
        firePropertyChange("isBlurred", old, blurred);
    }


    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        Date old = this.date;
        this.date = date;
        firePropertyChange("date", old, date);
    }

    public UserGossipIdentifier getRequest() {
        // A new identifier is built on every call, so changes to it do not touch this view model.
        UserGossipIdentifier identifier = new UserGossipIdentifier();
        identifier.UserId = getUserId();
        identifier.GossipId = getGossipId();
        return identifier;
    }

    public boolean getIsLikedByMe() {
        return isLikedByMe;

    }
    /**
     * likedByMe must be non-null because it is unboxed into the primitive field.
     */
    public void setIsLikedByMe(Boolean likedByMe) {
        Boolean old = this.isLikedByMe;
        this.isLikedByMe = likedByMe;

        firePropertyChange("isLikedByMe", old, likedByMe);
    }

    public Integer getAmountOfLikes() {
        return amountOfLikes;
    }

    public void setAmountOfLikes(Integer amountOfLikes) {
        Integer old = this.amountOfLikes;
        this.amountOfLikes = amountOfLikes;
        firePropertyChange("amountOfLikes", old, amountOfLikes);
    }
}
