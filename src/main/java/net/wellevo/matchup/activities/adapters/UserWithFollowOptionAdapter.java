/*
 * Shows user ids as rows with a follow toggle, built on an activity and an offline view. Each new
 * row gets drag-and-drop, whose action opens the user's images and then calls an optional external
 * click listener, plus a follow button handler. Recycled rows are only rebound to the view model
 * for the id at their position.
 */
package net.wellevo.matchup.activities.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.FollowCommandHandler;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.UserBasicView;
import net.wellevo.matchup.common.UserWithFollowOptionView;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class UserWithFollowOptionAdapter extends PagingResultsAdapter<String> {

    public UserWithFollowOptionAdapter(Activity activity, View offlineView, ResultsViewModelBase<String> resultsViewModel) {
        // Interaction is on by default.
        this(activity, offlineView, resultsViewModel, true);
    }

    public UserWithFollowOptionAdapter(Activity activity, View offlineView, ResultsViewModelBase<String> resultsViewModel, boolean supportsInteraction) {
        super(activity, offlineView, resultsViewModel);
        // Used only when new rows are created and passed to their drag-drop setup, so it affects
        // every row this adapter builds.
        _supportsInteraction = supportsInteraction;
    }

    private boolean _supportsInteraction;

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {

        UserBasicView view = null;
        if (convertView == null || !(convertView instanceof UserWithFollowOptionView)) {
            final UserBasicView itemView = view = new UserWithFollowOptionView(_context, R.layout.user_withfollowoption_item);

            View userItemPart = itemView.findViewById(R.id.userItemPart);
            if (userItemPart != null) {
                // The image view is looked up inside the user part, not the whole row.
                DragDropHelper.Initialize(userItemPart, (ImageView) userItemPart.findViewById(R.id.useritem_imageView), new Func<UserViewModel>() {
                    public UserViewModel get() {
                        return (UserViewModel) itemView.getViewModel();
                    }
                }, new Action<UserViewModel>() {
                    @Override
                    public void perform(UserViewModel userViewModel) {
                        userViewModel.setActiveViewModel(userViewModel.getImagesViewModel(), false);
                        // The listener is read when the action runs, so setting it after rows
                        // exist still takes effect. A null listener is skipped, and the listener
                        // receives the row view.
                        if (onClickListener != null)
                            onClickListener.onClick(itemView);
                    }
                }, _supportsInteraction);
            }
            View followingButton = itemView.findViewById(R.id.followingImage);
            // If the button exists it is always wired; there is no option to hide it.
            if (followingButton != null) {
                followingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserViewModel viewModel = (UserViewModel) itemView.getViewModel();
                        if (viewModel.getIsFollowing()) {
                            FollowCommandHandler.Unfollow(viewModel);
                        } else {
                            FollowCommandHandler.Follow(viewModel);
                        }
                    }
                });
            }
        } else {
            view = (UserBasicView) convertView;
        }
        // Runs for new and recycled rows alike, so recycled rows show the correct user.
        view.setViewModel(UserViewModelResolver.getInstance().getUserViewModel(getItem(position)));
        return view;
    }

    /**
     * Optional and settable at any time. It is called after the drag-drop action switches a user
     * to their images.
     */
    private View.OnClickListener onClickListener;

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
