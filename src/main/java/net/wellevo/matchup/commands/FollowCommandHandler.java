/*
 * Follows, unfollows and checks follow relations for a user view model against the server's Follow
 * endpoints. Follow and Unfollow set the following flag immediately. Their success callbacks then
 * adjust the follower count, update the user's follower list if it is loaded, and refresh the
 * account's following list. Check and CheckFollower return tasks that copy the server's Boolean
 * answer into the view model.
 */
package net.wellevo.matchup.commands;

import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.CompleteTask;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.viewmodels.FollowingUsersViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class FollowCommandHandler
{
	public static void Follow(final UserViewModel userViewModel)
	{
		// Set before the request so the view shows the new state at once; the follower count is
		// changed only after the server reports success.
		userViewModel.setIsFollowing(true);

		new HttpResultTask<>()
				.setContent(userViewModel.getUserId())
				.setHasAuthorization(true)
				.setAffectsProgress(false)
				.setUrl("api/Follow/Add")
				.addCallback(new AsyncCallback<Void>()
				{
					@Override
					public void onSuccess(Object context, Void item)
					{
						userViewModel.setAmountOfFollowers(userViewModel.getAmountOfFollowers() + 1);
						userViewModel.setIsFollowing(true);
						// The account's own id is added only to a follower list that is already
						// initialized.
						if (userViewModel.getFollowerUsersViewModel().getIsInitialized())
							userViewModel.getFollowerUsersViewModel().add(MainViewModel.getInstance().getAccountViewModel().getUserId());

						FollowingUsersViewModel followingUsersViewModel = MainViewModel.getInstance().getAccountViewModel().getFollowingUsersViewModel();

						followingUsersViewModel.Refresh();
					}
				}).execute();
	}

	public static void Unfollow(final UserViewModel userViewModel)
	{
		userViewModel.setIsFollowing(false);

		new HttpResultTask<>()
				.setContent(userViewModel.getUserId())
				.setHasAuthorization(true)
				.setAffectsProgress(false)
				.setUrl("api/Follow/Remove")
				.addCallback(new AsyncCallback<Void>()
				{
					@Override
					public void onSuccess(Object context, Void item)
					{
						// Mirrors Follow: the count goes down by one, and the account's id leaves
						// an initialized follower list.
						userViewModel.setAmountOfFollowers(userViewModel.getAmountOfFollowers() - 1);
						userViewModel.setIsFollowing(false);
						if (userViewModel.getFollowerUsersViewModel().getIsInitialized())
							userViewModel.getFollowerUsersViewModel().remove(MainViewModel.getInstance().getAccountViewModel().getUserId());

						FollowingUsersViewModel followingUsersViewModel = MainViewModel.getInstance().getAccountViewModel().getFollowingUsersViewModel();

						followingUsersViewModel.Refresh();
					}
				}).execute();
	}

	public static Task Check(final UserViewModel userViewModel)
	{
		// Once the flag is initialized, no request is sent and an already complete task is
		// returned, so callers can wait on the result the same way in both cases.
		if (userViewModel.getIsFollowingInitialized())
			return new CompleteTask();
		else
			return new HttpResultTask<>()
				.setAffectsProgress(false)
				.setContent(userViewModel.getUserId())
				.setHasAuthorization(true)
				.setResultJsonType(Boolean.class)
				.setUrl("api/Follow/Check")
				.addCallback(new AsyncCallback<Boolean>()
				{
					@Override
					public void onSuccess(Object context, Boolean item)
					{
						userViewModel.setIsFollowing(item);
					}
				}).execute();
	}

	public static Task CheckFollower(final UserViewModel userViewModel, final Action<Void> action)
	{
		return new HttpResultTask<>()
				.setAffectsProgress(false)
				.setContent(userViewModel.getUserId())
				.setHasAuthorization(true)
				.setResultJsonType(Boolean.class)
				.setUrl("api/Follow/CheckFollower")
				.addCallback(new AsyncCallback<Boolean>()
				{
					@Override
					public void onSuccess(Object context, Boolean item)
					{
						// Only a true answer is applied: isFollower is set and the optional action
						// runs with null. A false answer leaves both the flag and the action
						// untouched.
						if (item)
						{
							userViewModel.setIsFollower(item);
							if (action != null)
								action.perform(null);
						}
					}
				}).execute();
	}
}
