/*
 * Loads followed users together with their last-online values from
 * "api/Follow/GetFollowingByLastOnline", sends a null request body, and keeps results retained.
 * Each returned entry updates the shared user view model for its id, and the list itself stores
 * only the ids.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.models.LastOnlinePagedResultsDTO;
import net.wellevo.matchup.models.LastOnlineUserDTO;
import net.wellevo.matchup.services.ServiceProvider;

public class FollowingUsersWithLastOnlineViewModel extends APIResultsViewModel<String, String> {
	public FollowingUsersWithLastOnlineViewModel() {
		setTypeOfResponse(LastOnlinePagedResultsDTO.class);
	}

	@Override
	protected boolean SupportsRetain() {
		return true;
	}

	@Override
	protected String GetRequest() {
		return null;
	}

	@Override
	protected boolean ShouldShowViewModel(String result) {
		return !ServiceProvider.getInstance().getBlockService().Contains(result);
	}

	@Override
	protected String GetViewModel(Object result) {
		// Each raw item is a LastOnlineUserDTO. The user view model fetched through the resolver
		// is updated in place with the last-online value and marked as followed before its id is
		// returned.
		LastOnlineUserDTO lastOnlineUserDTO = (LastOnlineUserDTO) result;
		UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(lastOnlineUserDTO.UserId);
		userViewModel.setLastOnline(lastOnlineUserDTO.LastOnline);
		userViewModel.setIsFollowing(true);
		return lastOnlineUserDTO.UserId;
	}

	@Override
	protected String GetApi() {
		return "api/Follow/GetFollowingByLastOnline";
	}
}
