/*
 * Pages through the ids of users who follow a given user, from "api/Follow/Followers", with each
 * request carrying that user's id and the continuation token; blocked ids are left out. Refresh
 * first resets and reruns that user's own init task, so their profile reloads along with the list.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.http.data.UserPagedRequest;
import net.wellevo.matchup.models.StringPagedResultsDTO;
import net.wellevo.matchup.services.ServiceProvider;

public class FollowerUsersViewModel extends APIResultsViewModel<UserPagedRequest, String> {
	public FollowerUsersViewModel(String userId) {
		_userViewModel = userId;
		setTypeOfResponse(StringPagedResultsDTO.class);
	}

	/**
	 * Holds the user id passed to the constructor, which is used in every request and to look up
	 * the user view model on refresh.
	 */
	private String _userViewModel;
	@Override
	protected UserPagedRequest GetRequest() {
		UserPagedRequest request = new UserPagedRequest();
		request.UserId = _userViewModel;
		request.ContinuationToken = getContinuationToken();
        return request;
	}


	@Override
	protected boolean ShouldShowViewModel(String result) {
		return !ServiceProvider.getInstance().getBlockService().Contains(result);
	}

	@Override
	protected String GetViewModel(Object result) {

		return (String) result;
	}

	@Override
	protected String GetApi() {
		return "api/Follow/Followers";
	}

	@Override
	public void Refresh() {
		Task t = UserViewModelResolver.getInstance().getUserViewModel(_userViewModel).getInitUserTask();
		t.getTaskState().reset();
		t.execute();
		super.Refresh();
	}
}
