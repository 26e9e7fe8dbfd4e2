/*
 * Grid adapter listing blocked users, where each item is a user ID string resolved to a
 * UserViewModel and shown in a UserWithBlockOptionView. When a new view is created, its user part
 * is wired through DragDropHelper to an action that makes the user's images view model active and
 * forwards to an optional click listener. Its blocking image unblocks that user through
 * BlockCommandHandler. Recycled views keep this wiring and only receive a new view model.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.BlockCommandHandler;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.UserBasicView;
import net.wellevo.matchup.common.UserWithBlockOptionView;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class BlockedUsersAdapter extends PagingResultsAdapter<String>
{
    public BlockedUsersAdapter(Context context, PullToRefreshGridView gridview, ResultsViewModelBase<String> resultsViewModel)
    {
        super(context, gridview, resultsViewModel, false, false);
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent)
    {
        UserBasicView view = null;
        // Only a recycled UserWithBlockOptionView is reused, so the listeners below are attached
        // once per view.
        if (convertView != null && convertView instanceof UserWithBlockOptionView)
        {
            view = (UserBasicView) convertView;
        }
        else
        {
            view = new UserWithBlockOptionView(_context, R.layout.user_withblockoption_item);
            final View userItemPart = view.findViewById(R.id.userItemPart);
            if (userItemPart != null)
            {
                // The callbacks read the view model from the view when they run instead of
                // capturing one user, so they stay correct after the view is recycled for another
                // position.
                final UserBasicView basicView = view;

                DragDropHelper.Initialize(userItemPart, (ImageView) userItemPart.findViewById(R.id.useritem_imageView), new Func<UserViewModel>()
                {
                    @Override
                    public UserViewModel get()
                    {
                        return (UserViewModel) basicView.getViewModel();
                    }
                }, new Action<UserViewModel>()
                {
                    @Override
                    public void perform(UserViewModel parameter)
                    {
                        // When DragDropHelper performs the action, the images view model is made
                        // active (passing false), then the listener from setOnClickListener, if
                        // set, receives the item view.
                        parameter.setActiveViewModel(parameter.getImagesViewModel(), false);
                        if (onClickListener != null)
                        {
                            onClickListener.onClick(basicView);
                        }
                    }
                }, false);
            }
            final View blockingLayout = view.findViewById(R.id.blockingLayout);
            if (blockingLayout != null)
            {
                final UserBasicView basicView = view;
                // The layout must contain blockingImage whenever blockingLayout is present,
                // because the button is used directly.
                View blockingButton = view.findViewById(R.id.blockingImage);
                blockingButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        UserViewModel model = (UserViewModel) basicView.getViewModel();
                        // Unblocks the user that the view currently shows.
                        BlockCommandHandler.Unblock(model.getUserId());
                    }
                });
            }
        }

        view.setViewModel(UserViewModelResolver.getInstance().getUserViewModel((String) getItem(position)));
        return view;
    }

    /**
     * Optional; it is read at click time, so setting it after views exist still takes effect.
     */
    private View.OnClickListener onClickListener;

    public View.OnClickListener getOnClickListener()
    {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }
}
