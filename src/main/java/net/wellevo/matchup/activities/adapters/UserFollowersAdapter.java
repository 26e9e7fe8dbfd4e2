/*
 * Shows a paged grid of user ids as rows that can be dragged and that can carry a follow toggle.
 * Listeners are attached only when a row view is first created. Both new and recycled rows are
 * then bound to the view model resolved from the id at their position. The listeners read the
 * model through the row at event time, so a recycled row acts for whichever user it currently
 * shows.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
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
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class UserFollowersAdapter extends PagingResultsAdapter<String> {

    /**
     * Fixed at construction. When false, each new row hides its following layout instead of
     * getting a click handler.
     */
    private boolean _showFollowOption;

    public UserFollowersAdapter(Context context, PullToRefreshGridView gridview, ResultsViewModelBase<String> resultsViewModel, boolean showFollowOption) {
        super(context, gridview, resultsViewModel);
        _showFollowOption = showFollowOption;
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {

        UserBasicView view = null;
        // A recycled view of any other type is dropped and a new row is built, so the cast in the
        // else branch always holds.
        if (convertView == null || !(convertView instanceof UserWithFollowOptionView)) {
            // itemView is final so the anonymous listeners can reach it. They ask it for its
            // current view model rather than capturing one, because the row may be rebound to
            // another user later.
            final UserBasicView itemView = view = new UserWithFollowOptionView(_context, R.layout.user_withfollowoption_item);

            View userItemPart = itemView.findViewById(R.id.userItemPart);
            // The layout parts are null-checked, so a layout without them just skips that wiring.
            if (userItemPart != null) {
                DragDropHelper.Initialize(userItemPart, itemView.<ImageView>findViewById(R.id.useritem_imageView), new Func<UserViewModel>() {
                            public UserViewModel get() {
                                return (UserViewModel) itemView.getViewModel();
                            }
                        }, new Action<UserViewModel>() {
                            @Override
                            public void perform(UserViewModel userViewModel) {
                                // The action passed to the drag-drop setup switches the user's
                                // active view model to its images view model.
                                userViewModel.setActiveViewModel(userViewModel.getImagesViewModel(), false);

                            }
                        }
                );
            }

            View followingLayout = itemView.findViewById(R.id.followingLayout);
            if (followingLayout != null) {
                if (_showFollowOption) {
                    View followingButton = itemView.findViewById(R.id.followingImage);
                    followingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UserViewModel viewModel = (UserViewModel) itemView.getViewModel();
                            // The follow state is read at click time, so each tap toggles: a
                            // followed user is unfollowed, any other is followed.
                            if (viewModel.getIsFollowing()) {
                                FollowCommandHandler.Unfollow(viewModel);
                            } else {
                                FollowCommandHandler.Follow(viewModel);
                            }
                        }
                    });
                } else {
                    followingLayout.setVisibility(View.GONE);
                }
            }

        } else {
            view = (UserBasicView) convertView;
        }
        // getItem gives the user id for this position, and the shared resolver turns it into the
        // view model bound to the row.
        view.setViewModel(UserViewModelResolver.getInstance().getUserViewModel(getItem(position)));
        return view;
    }
}
