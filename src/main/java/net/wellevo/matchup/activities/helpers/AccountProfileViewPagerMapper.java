/*
 * Maps the account profile's three pager tabs (followers at 0, following at 1, images at 2) to
 * fragments, to active view models and back to pager indices. getItem builds the fragment for a
 * tab, HandlePageChanged makes the matching child of the account view model active, and
 * SetCurrentItem with GetIndex goes the other way, scrolling the pager to the tab for a given view
 * model. The string argument is passed to the fragments but ignored on page change, which always
 * acts on the account view model.
 */
package net.wellevo.matchup.activities.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import net.wellevo.matchup.fragments.UserFollowersFragment;
import net.wellevo.matchup.fragments.UserFollowingFragment;
import net.wellevo.matchup.fragments.UserImagesFragment;
import net.wellevo.matchup.viewmodels.AccountViewModel;
import net.wellevo.matchup.viewmodels.FollowerUsersViewModel;
import net.wellevo.matchup.viewmodels.FollowingUsersViewModel;
import net.wellevo.matchup.viewmodels.ImagesViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class AccountProfileViewPagerMapper implements IUserViewPagerMapper {

	@Override
	public Fragment getItem(String _userViewModel, int position) {
		Fragment returnFragment;
		// Positions outside 0 to 2 get a blank Fragment instead of an error.
		if (position == 2)
			returnFragment = new UserImagesFragment()
					.setUserViewModel(_userViewModel);
		else if (position == 0)
			returnFragment = new UserFollowersFragment()
					.setUserViewModel(_userViewModel);
		else if (position == 1)
			returnFragment = new UserFollowingFragment()
					.setUserViewModel(_userViewModel);
		else
			returnFragment = new Fragment();
		return returnFragment;
	}

	@Override
	public void HandlePageChanged(String _userViewModel, int position) {
		AccountViewModel userViewModel = MainViewModel.getInstance()
				.getAccountViewModel();
		// Positions outside 0 to 2 leave the active view model unchanged.
		if (position == 2)
			userViewModel
					.setActiveViewModel(userViewModel.getImagesViewModel(), false);
		else if (position == 0)
			userViewModel.setActiveViewModel(userViewModel
					.getFollowerUsersViewModel(), false);
		else if (position == 1)
			userViewModel.setActiveViewModel(userViewModel
					.getFollowingUsersViewModel(), false);

	}

	@Override
	public void SetCurrentItem(ViewPager viewPager, String _userViewModel,
			ViewModelBase newViewModel) {
		// The true flag makes the pager scroll smoothly to the tab instead of jumping.
		viewPager.setCurrentItem(GetIndex(newViewModel), true);

	}

	@Override
	public int GetIndex(ViewModelBase newViewModel) {
		int index;
		// Any view model that is neither following nor images, null included, maps to 0, the
		// followers tab.
		if (newViewModel instanceof FollowingUsersViewModel)
			index = 1;
		else if (newViewModel instanceof ImagesViewModel)
			index = 2;
		else
			index = 0;
		return index;
	}

}
