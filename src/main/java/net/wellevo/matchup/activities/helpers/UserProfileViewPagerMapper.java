/*
 * Maps the three tabs of a user profile pager (0 followers, 1 chat, 2 images) to their fragments
 * and to the child view models of a UserViewModel. The user is passed as a string, which
 * UserViewModelResolver turns into the UserViewModel. GetIndex maps back from a view model's
 * runtime type to the tab index.
 */
package net.wellevo.matchup.activities.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.fragments.ChatFragment;
import net.wellevo.matchup.fragments.UserFollowersFragment;
import net.wellevo.matchup.fragments.UserImagesFragment;
import net.wellevo.matchup.viewmodels.FollowerUsersViewModel;
import net.wellevo.matchup.viewmodels.ImagesViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;
import net.wellevo.matchup.viewmodels.chat.ChatViewModel;

public class UserProfileViewPagerMapper implements IUserViewPagerMapper {
	@Override
	public Fragment getItem(String _userViewModel, int position) {

		// Each fragment gets the same user string; positions outside 0 to 2 give an empty
		// Fragment.
		return position == 2 ? new UserImagesFragment().setUserViewModel(_userViewModel)
				: position == 1 ? new ChatFragment().setUserViewModel(_userViewModel)
				: position == 0 ? new UserFollowersFragment().setUserViewModel(_userViewModel) : new Fragment();
	}

	@Override
	public void HandlePageChanged(String _userViewModel, int position) {
		UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(_userViewModel);
		if (position == 2) {
			// The true flag is passed for every tab; positions outside 0 to 2 change nothing.
			userViewModel.setActiveViewModel(userViewModel.getImagesViewModel(), true);
		} else if (position == 1) {
			userViewModel.setActiveViewModel(userViewModel.getChatViewModel(), true);
		} else if (position == 0) {
			userViewModel.setActiveViewModel(userViewModel.getFollowerUsersViewModel(), true);
		}
	}

	@Override
	public void SetCurrentItem(ViewPager viewPager,
	                           String _userViewModel,
	                           ViewModelBase newViewModel) {
		// The user string is not used here; the index comes from the view model's type alone, and
		// the pager scrolls to it smoothly.
		viewPager.setCurrentItem(GetIndex(newViewModel), true);
	}

	@Override
	public int GetIndex(ViewModelBase newViewModel) {
		int index = 0;
		// Checked by runtime type with instanceof, so subclasses map too; any other type, or null,
		// gives 0.
		if (newViewModel instanceof ChatViewModel) {
			index = 1;
		} else if (newViewModel instanceof ImagesViewModel) {
			index = 2;
		} else if (newViewModel instanceof FollowerUsersViewModel) {
			index = 0;
		}
		return index;
	}
}
