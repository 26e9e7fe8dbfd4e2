/*
 * Base for follower-style lists. It inflates a pull-to-refresh grid, attaches its loading view,
 * and binds a UserFollowersAdapter to the results model supplied by the subclass.
 */
package net.wellevo.matchup.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.wellevo.matchup.activities.adapters.UserFollowersAdapter;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

public abstract class UserFollowersFragmentBase extends UserFragmentBase {

    /**
     * Passed to the adapter unchanged. Each subclass fixes it in its constructor.
     */
    private boolean showFollowOption;
    public UserFollowersFragmentBase(boolean showFollowOption) {
        this.showFollowOption = showFollowOption;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_userfollowers, container, false);
        final PullToRefreshGridView gridview = (PullToRefreshGridView)view.findViewById(R.id.userFollowersGridView);

        gridview.getRefreshableView().setLoadingView(view.findViewById(R.id.userFollowersGridView_loading_view));
        // getViewModel is called here, so a subclass must be able to resolve its model as soon as
        // the view is created.
        gridview.setAdapter(new UserFollowersAdapter(getActivity(), gridview, getViewModel(), showFollowOption));

        return view;
    }

    public abstract ResultsViewModelBase<String> getViewModel();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
