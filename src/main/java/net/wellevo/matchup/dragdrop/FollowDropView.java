/*
 * Drop target that follows the handler's current user when dropped on. Its image shows whether
 * that user is already followed. init uses the cached follow state if it is loaded; otherwise it
 * subscribes to the user's view model, asks FollowCommandHandler to check, and refreshes when an
 * "isFollowing" change arrives. On finish it sends a follow only if the user is not yet followed,
 * then runs the shared DropView finish.
 */
package net.wellevo.matchup.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.FollowCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class FollowDropView extends DropView implements PropertyChangeListener {

    public FollowDropView(Context context, AbsoluteLayout.LayoutParams defaultParams) {
        super(context, defaultParams);
    }

    public FollowDropView(Context context) {
        super(context);
    }

    public FollowDropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FollowDropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        ((ImageView) this.findViewById(R.id.imageView)).setImageResource(this.getDefaultResource());
        ((TextView) this.findViewById(R.id.textView)).setText(this.getDefaultText());
        // View model for the handler's current user id; every method here repeats this lookup.
        final UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(DragDropViewHandler.getInstance().getUserId());
        if (userViewModel.getIsFollowingInitialized()) {
            InitFollowing();
        } else {
            // The listener is registered before Check runs, so a follow-state change it reports
            // reaches propertyChange.
            userViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, userViewModel));
            FollowCommandHandler.Check(userViewModel);
        }
    }

    /**
     * Shows the chosen image when already following and the default one otherwise; the label is
     * the follow string in both cases.
     */
    private void InitFollowing() {
        final UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(DragDropViewHandler.getInstance().getUserId());
        ((ImageView) this.findViewById(R.id.imageView)).setImageResource(!userViewModel.getIsFollowing() ? this.getDefaultResource() : this.getChosenResource());
        ((TextView) this.findViewById(R.id.textView)).setText(getResources().getString(R.string.follow));
    }

    /**
     * After a drop, the label switches to the favorite string and the image to the chosen one.
     */
    @Override
    protected void initChosenView() {
        final UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(DragDropViewHandler.getInstance().getUserId());
        ((ImageView) this.findViewById(R.id.imageView)).setImageResource(this.getChosenResource());
        ((TextView) this.findViewById(R.id.textView)).setText(getResources().getString(R.string.favorite));
    }

    @Override
    public void finish() {
        final UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(DragDropViewHandler.getInstance().getUserId());

        // Skipping the command when already following keeps a second follow from being sent.
        if (!userViewModel.getIsFollowing()) {
            FollowCommandHandler.Follow(userViewModel);
        }

        super.finish();
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Other property names from the view model are ignored.
        if (propertyChangeEvent.getPropertyName().equals("isFollowing")) {
            InitFollowing();
        }
    }
}
