/*
 * Displays one notification row about another user: thumbnail, nickname, time since the event,
 * online state and unread styling. T is the specific notification view model type. Init resolves
 * the shared UserViewModel, subscribes to it weakly and starts its basic load; isInitialized
 * reports when that load finishes. Thumbnail and nickname come from ImageFactory's cached user
 * data, while the date, unread count and online state are read from the models. Subclasses add
 * their own properties and reuse UpdateTextColor.
 */
package net.wellevo.matchup.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;

import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.helpers.DateTimeHelper;
import net.wellevo.matchup.models.BasicUserDTO;
import net.wellevo.matchup.viewmodels.NotificationViewModelBase;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class InteractionViewBase<T extends NotificationViewModelBase> extends BindableViewBase<T> {
    /**
     * Passed to the thumbnail update so subclasses choose between rounded and plain thumbnails.
     */
    private final boolean _useRoundedCorners;

    public InteractionViewBase(final Context context, final int layoutResourceId, final boolean useRoundedCorners) {
        super(context, layoutResourceId);
        _useRoundedCorners = useRoundedCorners;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Events can still arrive after the view is unbound, because the listener sits on a shared
        // user model; they are dropped when no view model is bound.
        if(getViewModel() != null) {
            super.propertyChange(event);
        }
    }

    @Override
    protected void Cancel() {
        // Skipped when the notification carries no user reference.
        if(getViewModel().getUserViewModel() != null) {
            UserViewModelResolver.getInstance().getUserViewModel(getViewModel().getUserViewModel()).removePropertyChangeListener(this);
        }
        super.Cancel();
    }

    @Override
    protected void Init() {
        final UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(getViewModel().getUserViewModel());
        userViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, userViewModel));
        // The basic-load task is collected in initTasks with this view's other work; isInitialized
        // reads the same task's state.
        initTasks.add(userViewModel.InitBasic());
    }

    @Override
    protected void Reset() {
        UpdateAllProperties();
    }

    @Override
    protected void UpdateAllProperties() {
        // The cached user data may not be loaded yet, so null thumbnail and nickname are pushed
        // and filled in by later events.
        BasicUserDTO userDTO = ImageFactory.getInstance().getUserDTO(getViewModel().getUserViewModel());
        UpdateProperty("thumbnail", userDTO == null ? null : userDTO.Thumbnail);
        UpdateProperty("nickname", userDTO == null ? null : userDTO.Nickname);
        UpdateProperty("dateTime");
        UpdateProperty("amountOfUnreadMessages");
        UpdateProperty("lastOnline");
    }

    @Override
    public boolean isInitialized() {
        final UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(getViewModel().getUserViewModel());
        return userViewModel.getInitBasicTask().getTaskState().getIsInitialized();
    }

    @Override
    public void Bind() {
        BindProperty(R.id.onlineImage, "lastOnline", new BindingEventListener() {
            @Override
            public void UpdateView(final View view, final Object val) {
                // Resolves the user model again on each update so the online icon reflects the
                // shared instance.
                UserWithOnlineOptionView.UpdateLastOnlineImageView((ImageView)view, UserViewModelResolver.getInstance().getUserViewModel(getViewModel().getUserViewModel()));
            }
        });

        BindProperty(R.id.conversationitem_imageView, "thumbnail", new BindingEventListener() {
            @Override
            public void UpdateView(final View view, final Object val) {
                // The returned loading task joins initTasks, so every thumbnail refresh adds a
                // tracked task.
                initTasks.add(UserBasicView.UpdateThumbnail(view, getViewModel().getUserViewModel(), val, _useRoundedCorners));
            }
        });

        BindProperty(R.id.conversationitem_textView, "nickname", new BindingEventListener() {
            @Override
            public void UpdateView(final View view, final Object val) {
                UserBasicView.UpdateNickname(view, getViewModel().getUserViewModel(), val);
            }
        });

        // The same date text view is bound twice: dateTime sets its text and
        // amountOfUnreadMessages sets its colour.
        BindProperty(R.id.conversationitem_messagesDateTextView, "dateTime", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                final TextView textView = (TextView) view;
                textView.setText(DateTimeHelper.getMessageAmountOfTime(getViewModel().getDateTime()));
            }
        });

        BindProperty(R.id.conversationitem_messagesDateTextView, "amountOfUnreadMessages", new BindingEventListener() {
            @Override
            public void UpdateView(final View view, final Object val) {
                ((TextView)view).setTextColor(getViewModel().getAmountOfUnreadMessages() > 0 ? 0xFF333333 : 0xFFA9A9AB);

            }
        });

        BindProperty(R.id.conversationitem_conversation_textView, "amountOfUnreadMessages", new BindingEventListener() {
            @Override
            public void UpdateView(final View view, final Object val) {
                UpdateTextColor((TextView)view);
            }
        });
    }

    /**
     * Shares the unread colour rule with the date binding; it is protected so subclasses can apply
     * it to their own text views.
     */
    protected void UpdateTextColor(final TextView view) {
        view.setTextColor(getViewModel().getAmountOfUnreadMessages() > 0 ? 0xFF333333 : 0xFFA9A9AB);
    }
}
