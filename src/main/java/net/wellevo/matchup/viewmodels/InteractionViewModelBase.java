/*
 * Shared base for interaction entries: it holds the related user as a String and a timestamp, and
 * raises a change event when either is set.
 */
package net.wellevo.matchup.viewmodels;

import java.util.Date;

public abstract class InteractionViewModelBase extends ViewModelBase {

    protected String userViewModel;

    public String getUserViewModel() {
        return userViewModel;
    }

    public void setUserViewModel(final String value) {
        String old = userViewModel;
        userViewModel = value;
        firePropertyChange("userViewModel", old, value);
    }

    protected Date dateTime;

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(final Date value){
        Date old = dateTime;
        dateTime = value;
        firePropertyChange("dateTime", old, value);
    }

    /**
     * Has an empty body here, so marking an entry as read does nothing unless a subclass overrides
     * it.
     */
    public void markAsRead() {}
}
