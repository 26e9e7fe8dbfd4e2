/*
 * View model for one floating message notification: it holds the message, its Android view, and
 * position, interaction and highlight flags, and each setter except setView fires a property
 * change carrying the old and new value. Initialize moves the position from Hidden to Shown.
 * Setting Hidden schedules the notification's removal from the shared list 500 ms later.
 * onInteracted removes it at once, and the sender's thumbnail is read through
 * UserViewModelResolver.
 */
package net.wellevo.matchup.viewmodels.notifications;

import android.view.View;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.http.apache.ScheduledTask;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class FloatingNotificationViewModel extends ViewModelBase {
    /**
     * Hidden is the starting state, Initialize sets Shown, and FloatingNotificationsViewModel
     * switches between Shown and Expanded when the stack expands or collapses.
     */
    public enum FloatingPosition
    {
        Hidden,
        Shown,
        Expanded
    }

    private View view;
    public void Initialize() {
        setFloatingPosition(FloatingPosition.Shown);
    }

    public void onInteracted() {
        // Acts only when the resolver knows the sender; otherwise the interaction is ignored and
        // the notification stays.
        UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(this.message.getUserId());
        if (userViewModel != null)
        {
            // Requires setView to have been called with a view containing notificationLayoutView,
            // or this throws a NullPointerException.
            getView().findViewById(R.id.notificationLayoutView).setVisibility(View.GONE);
            MainViewModel.getInstance().getFloatingNotificationsViewModel().removeUserNotification(this);
        }
    }

    public UserMessageRepresentationDTO getMessage() {
        return this.message;
    }

    private UserMessageRepresentationDTO message;

    public FloatingNotificationViewModel setMessage(UserMessageRepresentationDTO value) {
        UserMessageRepresentationDTO old = this.message;
        this.message = value;
        firePropertyChange("message", old, this.message);

        return this;
    }

    public String getThumbnail() {
        // The resolver may not have a view model for this sender yet; no thumbnail then.
        UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(this.message.getUserId());
        return userViewModel != null ? userViewModel.getThumbnail() : null;
    }

    /**
     * Because the default is Hidden, the first Initialize fires a Hidden to Shown change.
     */
    private FloatingPosition floatingPosition = FloatingPosition.Hidden;

    public FloatingPosition getFloatingPosition() {
        return floatingPosition;
    }

    public void setFloatingPosition(FloatingPosition value) {
        FloatingPosition old = floatingPosition;
        this.floatingPosition = value;
        firePropertyChange("floatingPosition", old, this.floatingPosition);

        if (floatingPosition == FloatingPosition.Hidden)
        {
            // Remove the notification once the hide animation has had time to finish
            new ScheduledTask()
            {
                @Override
                public void run()
                {
                    // Rechecked after the delay, so a notification moved back to Shown or Expanded
                    // within those 500 ms is kept; removing one already gone from the list fires
                    // nothing.
                    if (getFloatingPosition() == FloatingPosition.Hidden)
                    {
                        MainViewModel.getInstance().getFloatingNotificationsViewModel().removeUserNotification(FloatingNotificationViewModel.this);
                    }
                }
            }.setDelay(500).execute();
        }
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
    private boolean isInteracted;

    public boolean getIsInteracted() {
        return isInteracted;
    }

    public void setIsInteracted(boolean value) {
        Boolean old = this.isInteracted;
        this.isInteracted = value;
        firePropertyChange("isInteracted", old, this.isInteracted);
    }
    /**
     * Starts highlighted; nothing in this class clears it.
     */
    private boolean isHighlighted = true;

    public boolean getIsHighlighted() {
        return isHighlighted;
    }

    public void setIsHighlighted(boolean value) {
        Boolean old = this.isHighlighted;
        this.isHighlighted = value;
        firePropertyChange("isHighlighted", old, this.isHighlighted);
    }
}
