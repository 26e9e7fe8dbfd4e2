/*
 * Keeps the list of floating notifications and whether the stack is expanded. addUserNotification
 * admits a message only if its sender has no notification yet, the sender is not the current user,
 * and any video call is in Requested status. The new entry replaces the first one in the list and
 * is removed automatically after a delay. List changes fire "userNotifications" with null as the
 * new value on removal and null as the old value on addition. Expanding pushes a back-stack entry
 * whose deactivation collapses the stack again.
 */
package net.wellevo.matchup.viewmodels.notifications;

import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.data.VideoCallStatus;
import net.wellevo.matchup.http.apache.ScheduledTask;
import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.BackStackListener;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;
import net.wellevo.matchup.viewmodels.chat.VideoMessageViewModel;

public class FloatingNotificationsViewModel extends ViewModelBase {
    private List<FloatingNotificationViewModel> userNotifications = new ArrayList<FloatingNotificationViewModel>();

    public List<FloatingNotificationViewModel> getUserNotifications()
    {
        return this.userNotifications;
    }

    public void setUserNotifications(List<FloatingNotificationViewModel> value) {
        List<FloatingNotificationViewModel> old = this.userNotifications;
        this.userNotifications = value;
        firePropertyChange("userNotifications", old, userNotifications);
    }

    public void addUserNotification(UserMessageRepresentationDTO message)
    {
        String userId = message.From;
        FloatingNotificationViewModel existing = getUserNotificationByUserId(userId);

        // Example: a VideoCall message from another user whose status is not Requested fails the
        // last test and is dropped.
        if(existing == null
                && !userId.equals(ServiceProvider.getInstance().getUserId())
                && (message.Type != MessageContentType.VideoCall
                    || (message.Type == MessageContentType.VideoCall
                            && VideoMessageViewModel.getStatus(message.Content).equals(VideoCallStatus.Requested)))
        )
        {
            final FloatingNotificationViewModel notificationViewModel = new FloatingNotificationViewModel().setMessage(message);

            // When the list grows only through this method it holds at most one entry, so a new
            // notification replaces the current one; the removal fires its own change event before
            // the addition.
            if (getUserNotifications().size() > 0)
            {
                this.removeUserNotification(getUserNotifications().get(0));
            }

            getUserNotifications().add(notificationViewModel);
            // The new item is passed as the new value so listeners can tell an addition from a
            // removal.
            this.firePropertyChange("userNotifications", null, notificationViewModel);

            // Called after the add event, so listeners already hold the item when its position
            // changes from Hidden to Shown.
            notificationViewModel.Initialize();

            // Incoming video call requests stay visible longer than ordinary messages
            new ScheduledTask()
            {
                @Override
                public void run()
                {
                    // If the item was already replaced or dismissed, this finds nothing and fires
                    // no event.
                    removeUserNotification(notificationViewModel);
                }

            }.setDelay(message.Type == MessageContentType.VideoCall && VideoMessageViewModel.getStatus(message.Content).equals(VideoCallStatus.Requested) ? 30000 : 5000).execute();
        }
    }

    public void removeUserNotification(FloatingNotificationViewModel notificationViewModel)
    {
        final List<FloatingNotificationViewModel> userNotifications = this.getUserNotifications();

        if (userNotifications.contains(notificationViewModel))
        {
            userNotifications.remove(notificationViewModel);
            // The removed item is passed as the old value with null as the new value.
            this.firePropertyChange("userNotifications", notificationViewModel, null);
        }
    }

    public FloatingNotificationViewModel getUserNotificationByUserId(String userId)
    {
        for (FloatingNotificationViewModel userNotification : getUserNotifications())
        {
            // Each stored message must be non-null; senders are compared by getUserId, while
            // addUserNotification passes message.From.
            if (userNotification.getMessage().getUserId().equals(userId))
            {
                return userNotification;
            }
        }

        return null;
    }

    private boolean isExpanded;
    public boolean getIsExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(final boolean value)
    {
        // Branches on the current state, not on value. When collapsed, the flag changes at once
        // and positions become Expanded 100 ms later. When expanded, positions return to Shown at
        // once and the flag changes 100 ms later.
        if (!isExpanded)
        {
            final Boolean old = this.isExpanded;
            this.isExpanded = value;
            this.firePropertyChange("isExpanded", old, this.isExpanded);

            // The entry's tag is Class.toString, that is "class " plus the full class name, and
            // the else branch removes the entry by the same string.
            ServiceProvider.getInstance().getBackStackService().push(new BackStackListener(FloatingNotificationsViewModel.class.toString())
            {
                @Override
                public void onDeactivate()
                {
                    for (FloatingNotificationViewModel viewModel : MainViewModel.getInstance().getFloatingNotificationsViewModel().getUserNotifications())
                    {
                        viewModel.setIsInteracted(false);
                    }

                    // isExpanded is true here, so this takes the else branch, which also removes
                    // this back-stack entry.
                    FloatingNotificationsViewModel.this.setIsExpanded(false);
                }
            });

            new ScheduledTask()
            {
                @Override
                public void run()
                {
                    for (FloatingNotificationViewModel notificationViewModel : FloatingNotificationsViewModel.this.getUserNotifications())
                    {
                        notificationViewModel.setFloatingPosition(FloatingNotificationViewModel.FloatingPosition.Expanded);
                    }
                }

            }.setDelay(100).execute();
        }
        else {
            for (FloatingNotificationViewModel notificationViewModel : this.getUserNotifications())
            {
                notificationViewModel.setFloatingPosition(FloatingNotificationViewModel.FloatingPosition.Shown);
            }

            ServiceProvider.getInstance().getBackStackService().remove(FloatingNotificationsViewModel.class.toString());

            new ScheduledTask()
            {
                @Override
                public void run()
                {
                    // Java evaluates arguments left to right, so the old flag is read before the
                    // assignment replaces it with value.
                    FloatingNotificationsViewModel.this.firePropertyChange("isExpanded", FloatingNotificationsViewModel.this.isExpanded, FloatingNotificationsViewModel.this.isExpanded = value);
                }
            }.setDelay(100).execute();
        }
    }
}
