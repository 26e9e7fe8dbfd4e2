/*
 * Likes and unlikes a gossip item, updating the item's liked flag and like count locally before
 * sending the request, and checks whether the current user likes it. The liked-flag guards keep
 * repeated taps from changing the count twice.
 */
package net.wellevo.matchup.commands;

import lombok.val;

import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.http.data.UserGossipIdentifier;
import net.wellevo.matchup.viewmodels.chat.GossipItemViewModel;

public class GossipLikeCommandHandler
{
	public static void Like(final GossipItemViewModel GossipViewModel)
	{
		// Skipped when already liked. A null count is treated as zero, so the first like gives 1;
		// otherwise 3 becomes 4.
		if (!GossipViewModel.getIsLikedByMe())
		{
			val request = new UserGossipIdentifier();
			request.UserId = GossipViewModel.getUserId();
			request.GossipId = GossipViewModel.getGossipId();

			GossipViewModel.setIsLikedByMe(true);

			if (GossipViewModel.getAmountOfLikes() == null)
				GossipViewModel.setAmountOfLikes(1);
			else
				GossipViewModel.setAmountOfLikes(GossipViewModel.getAmountOfLikes() + 1);

			new HttpResultTask<>()
					.setContent(request)
					.setHasAuthorization(true)
					.setUrl("api/Gossip/Like")
					.setAffectsProgress(false)
					.addCallback(new AsyncCallback<Void>()
					{
						// The success callback is empty; the local changes above are all that Like
						// applies.
						@Override
						public void onSuccess(Object context, Void item)
						{
						}
					}).execute();
		}
	}

	public static void Unlike(final GossipItemViewModel GossipViewModel)
	{
		// Skipped when not liked. A null count becomes 0 rather than -1; otherwise 4 becomes 3.
		if (GossipViewModel.getIsLikedByMe())
		{
			val request = new UserGossipIdentifier();
			request.UserId = GossipViewModel.getUserId();
			request.GossipId = GossipViewModel.getGossipId();

			GossipViewModel.setIsLikedByMe(false);

			if (GossipViewModel.getAmountOfLikes() == null)
				GossipViewModel.setAmountOfLikes(0);
			else
				GossipViewModel.setAmountOfLikes(GossipViewModel.getAmountOfLikes() - 1);

			new HttpResultTask<>()
					.setContent(request)
					.setHasAuthorization(true)
					.setUrl("api/Gossip/Unlike")
					.setAffectsProgress(false)
					.addCallback(new AsyncCallback<Void>()
					{
						@Override
						public void onSuccess(Object context, Void item)
						{
						}
					}).execute();
		}
	}

	public static Task Check(final GossipItemViewModel GossipViewModel)
	{
		val request = new UserGossipIdentifier();
		request.UserId = GossipViewModel.getUserId();
		request.GossipId = GossipViewModel.getGossipId();
		// The view model is set as the task's context. The answer overwrites only the liked flag,
		// not the like count.
		return new HttpResultTask<>()
				.setContext(GossipViewModel)
				.setAffectsProgress(false)
				.setContent(request)
				.setHasAuthorization(true)
				.setResultJsonType(Boolean.class)
				.setUrl("api/Gossip/Likes")
				.addCallback(new AsyncCallback<Boolean>()
				{
					@Override
					public void onSuccess(Object context, Boolean item)
					{
						GossipViewModel.setIsLikedByMe(item);
					}
				}).execute();
	}
}
