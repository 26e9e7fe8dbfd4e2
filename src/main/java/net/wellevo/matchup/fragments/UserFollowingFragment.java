/*
 * Lists the users the account follows. The list is read from MainViewModel's account view model,
 * not from the fragment's user key, and the follow option is on.
 */
package net.wellevo.matchup.fragments;

import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

public class UserFollowingFragment extends UserFollowersFragmentBase {
    public UserFollowingFragment() {
        super(/* showFollowOption */ true);
    }

    @Override
    public ResultsViewModelBase<String> getViewModel() {
        return MainViewModel.getInstance().getAccountViewModel().getFollowingUsersViewModel();
    }
}
