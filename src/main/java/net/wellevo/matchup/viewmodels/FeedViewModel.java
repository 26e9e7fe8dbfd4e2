/*
 * Holds one feed entry's identity and a date string, firing a property-change event from each
 * setter with the old and new values. The author's UserViewModel is looked up by user id through
 * the shared resolver when the entry is built. Subclasses supply the loading task through
 * getInitTaskInternal. getInitTask builds that task on first use and returns the same instance
 * afterwards. getRequest packs the user id and feed id into a UserFeedItem, which
 * GossipItemFeedViewModel passes to remove the entry from the feed.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.http.data.UserFeedItem;

public abstract class FeedViewModel extends ViewModelBase {
	private String feedId;
	private UserViewModel userViewModel;
	private Task _feedDataRetrieveTask;
	public FeedViewModel(String userId, String feedId) {
		userViewModel = UserViewModelResolver.getInstance().getUserViewModel(userId);
		setFeedId(feedId);
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		String oldFeedId = this.feedId;
		this.feedId = feedId;
		firePropertyChange("feedId", oldFeedId, feedId);
	}

	public UserViewModel getUserViewModel() {
		return userViewModel;
	}

	public void setUserViewModel(UserViewModel userViewModel) {
		UserViewModel oldUserViewModel = this.userViewModel;
		this.userViewModel = userViewModel;
		firePropertyChange("userViewModel", oldUserViewModel, userViewModel);
	}

	public Task getInitTask() {
		// The task is built once and cached, so every caller shares one task and its state;
		// FeedViewModelBase checks, cancels and resets that state rather than asking for a new
		// task.
		if (_feedDataRetrieveTask == null) {
			_feedDataRetrieveTask = getInitTaskInternal();
		}
		return _feedDataRetrieveTask;
	}

	protected abstract Task getInitTaskInternal();

    public UserFeedItem getRequest() {
        // A new object is built on each call, and both ids are read at call time, so a later
        // setFeedId or setUserViewModel changes what is sent.
        UserFeedItem request = new UserFeedItem();
		request.UserId = getUserViewModel().getUserId();
		request.Id = getFeedId();
        return request;
    }

    private String dateTime;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        String oldDateTime = this.dateTime;
        this.dateTime = dateTime;
        firePropertyChange("dateTime", oldDateTime, dateTime);
    }
}
