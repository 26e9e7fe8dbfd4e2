/*
 * Location message keeping its location as one string and notifying listeners when it changes.
 */
package net.wellevo.matchup.viewmodels.chat;

public class LocationMessageViewModel extends MessageViewModelBase {

    private String location;

    public LocationMessageViewModel() {

    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        String old = this.location;
        this.location = location;
        firePropertyChange("location", old, location);
    }

}
