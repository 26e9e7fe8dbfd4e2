/*
 * Lists the followers of the user whose key is in the fragment arguments, with the follow option
 * turned on.
 */
package net.wellevo.matchup.fragments;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

public class UserFollowersFragment extends UserFollowersFragmentBase {
    public UserFollowersFragment() {
        super(/* showFollowOption */ true);
    }

    @Override
    public ResultsViewModelBase<String> getViewModel() {
        return UserViewModelResolver.getInstance().getUserViewModel(this.getUserViewModel()).getFollowerUsersViewModel();
    }
}
