/*
 * Drives the floating notifications from view-model change events: it starts show and hide
 * animations, adds notification views and wires each one for drag and tap. Initialize subscribes
 * the single shared instance to the notifications list, and each added notification is then
 * subscribed on its own. One propertyChange method therefore handles both list changes and
 * per-notification position changes. Initialize must run before any notification is added, or
 * those additions go unseen.
 */
package net.wellevo.matchup.helpers;

import android.view.ViewGroup;
import android.widget.ImageView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.notifications.FloatingNotificationViewModel;
import net.wellevo.matchup.viewmodels.notifications.FloatingNotificationsViewModel;

public class MainNotificationAnimator implements PropertyChangeListener {
    public static MainNotificationAnimator getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Protected so that instances come from getInstance. The holder class below creates the single
     * instance the first time getInstance runs.
     */
    protected MainNotificationAnimator() {  }

    private static class InstanceHolder {
        public static MainNotificationAnimator instance = new MainNotificationAnimator();
    }

    public void Initialize() {
        FloatingNotificationsViewModel floatingNotificationsViewModel = MainViewModel.getInstance().getFloatingNotificationsViewModel();
        floatingNotificationsViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, floatingNotificationsViewModel));
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // One list event can carry an added notification as its new value and a removed one as its
        // old value, and each is handled independently.
        if (propertyChangeEvent.getSource().equals(MainViewModel.getInstance().getFloatingNotificationsViewModel())) {
            if ("userNotifications".equals(propertyChangeEvent.getPropertyName())) {
                if (propertyChangeEvent.getNewValue() != null) {
                    OnNotificationViewModelAdded((FloatingNotificationViewModel)propertyChangeEvent.getNewValue());
                }

                if (propertyChangeEvent.getOldValue() != null) {
                    OnNotificationViewModelRemoved((FloatingNotificationViewModel)propertyChangeEvent.getOldValue());
                }
            }
        } else if (propertyChangeEvent.getSource() instanceof  FloatingNotificationViewModel) {
            final FloatingNotificationViewModel notificationViewModel = (FloatingNotificationViewModel)propertyChangeEvent.getSource();

            // Only Hidden to Shown and Shown to Hidden animate, and any other pair does nothing.
            // The old value is dereferenced first, so position events must carry a non-null old
            // value.
            if (propertyChangeEvent.getPropertyName().equals("floatingPosition")) {
                if (propertyChangeEvent.getOldValue().equals(FloatingNotificationViewModel.FloatingPosition.Hidden) &&
                        propertyChangeEvent.getNewValue().equals(FloatingNotificationViewModel.FloatingPosition.Shown)) {
                    NotificationAnimationHelper.TransformToShownAnimation(notificationViewModel);
                }

                if (propertyChangeEvent.getOldValue().equals(FloatingNotificationViewModel.FloatingPosition.Shown) &&
                        propertyChangeEvent.getNewValue().equals(FloatingNotificationViewModel.FloatingPosition.Hidden)) {
                    NotificationAnimationHelper.TransformToHiddenAnimation(notificationViewModel);
                }
            }
        }
    }

    /**
     * Registers the view and its user image with the drag-drop helper. The user is resolved from
     * the message's user id each time the helper calls get, not at registration. The action opens
     * that user's chat and reports the interaction to the notification.
     */
    private void RegisterToClick(final FloatingNotificationViewModel notificationViewModel) {
        DragDropHelper.Initialize(notificationViewModel.getView(), (ImageView)notificationViewModel.getView().findViewById(R.id.useritem_imageView), new Func<UserViewModel>() {
            @Override
            public UserViewModel get() {
                return UserViewModelResolver.getInstance().getUserViewModel(notificationViewModel.getMessage().getUserId());
            }
        }, new Action<UserViewModel>() {
            @Override
            public void perform(UserViewModel item) {
                item.setActiveViewModel(item.getChatViewModel(), false);

                notificationViewModel.onInteracted();
            }
        });
    }

    private void OnNotificationViewModelRemoved(FloatingNotificationViewModel notificationViewModel) {
        ViewGroup parent = (ViewGroup) ContextProvider.getActivityContext().findViewById(R.id.floatingNotificationsLayout);
        // A running animation is stopped first, and a notification removed while shown is animated
        // out before its listener is dropped.
        notificationViewModel.getView().clearAnimation();

        if (notificationViewModel.getFloatingPosition() == FloatingNotificationViewModel.FloatingPosition.Shown) {
            NotificationAnimationHelper.TransformToHiddenAnimation(notificationViewModel);
        }

        notificationViewModel.removePropertyChangeListener(this);
    }

    private void OnNotificationViewModelAdded(FloatingNotificationViewModel notificationViewModel) {
        // Subscribed before its view is added and before click wiring, so later position changes
        // reach propertyChange.
        notificationViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, notificationViewModel));
        NotificationAnimationHelper.AddNotificationView(notificationViewModel);
        RegisterToClick(notificationViewModel);
    }
}
