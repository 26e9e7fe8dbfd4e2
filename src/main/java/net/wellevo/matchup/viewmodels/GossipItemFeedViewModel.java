/*
 * A feed entry for one gossip item, which loads its details from "api/FeedData/GetGossip". The
 * request body comes from a GossipItemViewModel built with the same user and item ids. When the
 * response arrives, a continuation first caches the author's basic user data in ImageFactory. The
 * success callback then takes one of two paths. If the details are missing or blurred, it removes
 * the entry from the all-feed list. Otherwise it copies the text, icon, likes and author data into
 * the gossip and user view models. A ResponseException also removes the entry.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.data.FeedGossipResponse;
import net.wellevo.matchup.data.GossipDetailsDTO;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuationWithRetVal;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.http.data.ResponseException;
import net.wellevo.matchup.viewmodels.chat.GossipItemViewModel;

public class GossipItemFeedViewModel extends FeedViewModel {
	public GossipItemFeedViewModel(String userId, String gossipItemId) {
		super(userId, gossipItemId);
		gossipItemViewModel = new GossipItemViewModel(userId, gossipItemId);
	}

	private GossipItemViewModel gossipItemViewModel;

	public GossipItemViewModel getGossipItemViewModel() {
		return gossipItemViewModel;
	}

	public void setGossipItemViewModel(GossipItemViewModel gossipItemViewModel) {
		GossipItemViewModel oldGossipItemViewModel = this.gossipItemViewModel;
		this.gossipItemViewModel = gossipItemViewModel;
		firePropertyChange("gossipItemViewModel", oldGossipItemViewModel, gossipItemViewModel);
	}

	@Override
	public Task getInitTaskInternal() {
	    // This task is built once, through FeedViewModel.getInitTask, and the request body is
	    // taken at build time rather than for each run.
	    return new HttpResultTask<>()
	            .setAffectsProgress(false)
		        .setContext(this)
		        .setContent(getGossipItemViewModel().getRequest())
		        .setResultJsonType(FeedGossipResponse.class)
		        .setHasAuthorization(true)
	            .setUrl("api/FeedData/GetGossip")
	            .continueWith(new AsyncContinuationWithRetVal<FeedGossipResponse, FeedGossipResponse>() {
		            @Override
		            public FeedGossipResponse continueWith(Object context, FeedGossipResponse response) {
			            // The continuation runs before the callbacks and returns the response
			            // unchanged, after storing the author's basic data under this entry's user
			            // id.
			            ImageFactory.getInstance().setUserDTO(getUserViewModel().getUserId(), response.BasicUserDTO);
			            return super.continueWith(context, response);
		            }
	            })
	            .addCallback(new AsyncCallback<FeedGossipResponse>() {
		            @Override
		            public void onSuccess(Object context, FeedGossipResponse response) {
			            if (response != null) {
				            // A null response does nothing. An item with no details or with
				            // blurred details is dropped from the all-feed list, keyed by a new
				            // UserFeedItem holding this entry's user and feed ids.
				            if (response.GossipDetailsDTO == null || response.GossipDetailsDTO.IsBlurred) {
					            MainViewModel.getInstance().getAllFeedViewModel().remove(getRequest());
				            } else {
					            GossipDetailsDTO gossipDetails = response.GossipDetailsDTO;
					            getGossipItemViewModel().setIsBlurred(gossipDetails.IsBlurred);
					            // The Base64 icon is decoded and cached under its icon id before
					            // the view model's icon id is set, so anything reacting to that
					            // change can already find the image.
					            ImageFactory.getInstance().setIcon(gossipDetails.IconId, ImageHelper.FromBase64(gossipDetails.Icon));
					            getGossipItemViewModel().setIcon(gossipDetails.IconId);
					            getGossipItemViewModel().setText(gossipDetails.Text);
					            getGossipItemViewModel().setAmountOfLikes(gossipDetails.AmountOfLikes);
					            getGossipItemViewModel().setIsLikedByMe(response.IsLikedByMe);
					            getUserViewModel().InitBasicUserDTO(response.BasicUserDTO);
					            getUserViewModel().setIsFollowing(response.IsFollowedByMe);
					            getUserViewModel().setAmountOfGossips(response.AmountOfGossips);
								getUserViewModel().InitFilterUserDTO(response.BasicUserDTO);
								getUserViewModel().setIsFollowing(response.IsFollowedByMe);
								setDateTime(gossipDetails.Date);
							}
			            }
		            }

		            @Override
		            public void onError(Object context, Exception e) {
			            // Only a ResponseException removes the entry; other errors leave it in the
			            // feed, where FeedViewModelBase.Refresh can reset its task for another
			            // load.
			            if (e instanceof ResponseException) {
				            MainViewModel.getInstance().getAllFeedViewModel().remove(getRequest());
			            }
		            }
	            });
	}
}
