/*
 * Shows images waiting for approval in a pull-to-refresh grid and sends the user's decisions to
 * the server as one batch. The adapter reads the shared approval feed view model, and the floating
 * button appears once the grid is scrolled near its end. Pressing the button collects every feed
 * item whose approval state is not None, hides the grid and the button, and posts the batch. On
 * success the feed is cleared and reloaded from the adapter's current page, and on error an alert
 * is shown. In both cases the grid and button return and the callback removes itself from the
 * task. onCreate and onDestroy activate and deactivate the view model, and onViewStateRestored
 * restores the grid's scroll state from it.
 */
package net.wellevo.matchup.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.activities.adapters.ApprovalFeedImageAdapter;
import net.wellevo.matchup.caching.FeedViewModelResolver;
import net.wellevo.matchup.commands.ImageApprovalCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshAdapterViewBase;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.common.scrollbar.CustomScrollableGridView;
import com.melnykov.fab.FloatingActionButton;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.RetrieveHttpResultTask;
import net.wellevo.matchup.http.data.ImageWaitingForApprovalItem;
import net.wellevo.matchup.http.data.UserFeedType;
import net.wellevo.matchup.http.data.UserImageApprovalBatchRequest;
import net.wellevo.matchup.http.data.UserImageApprovalRequest;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.ApprovalFeedViewModel;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ImageApprovalFeedViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class ApprovalFeedContentFragment extends FragmentBase {

	private PullToRefreshGridView mGridView;
    private FloatingActionButton mFloatingActionButton;
	/**
	 * Resolved once when the fragment object is built. onTitleClick and onViewStateRestored use
	 * this field, while other methods fetch the same view model from MainViewModel again.
	 */
	private ApprovalFeedViewModel  _approvalFeed = MainViewModel.getInstance()
			.getApprovalMainViewModel().getApprovalFeedViewModel();
    private ApprovalFeedImageAdapter mAdapter;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_approval_feed, container, false);

        mGridView = (PullToRefreshGridView) view.findViewById(R.id.feedGridView);
        mGridView.getRefreshableView().setFastScrollEnabled(false);
        mFloatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab);

        mAdapter =  new ApprovalFeedImageAdapter(getActivity(),mGridView,_approvalFeed) {
            @Override
            public void onPositionChanged(CustomScrollableGridView GridView,
                                          int firstVisibleItem, View scrollBarPanel) {
                super.onPositionChanged(GridView, firstVisibleItem, scrollBarPanel);

                // Example: with 20 items, 20-6 is 14, so the button shows once the first visible
                // index reaches 14. The getCount()>0 check keeps it hidden on an empty feed, where
                // 0 >= -6 would be true. Nothing here hides the button again.
                if (firstVisibleItem >= getCount()-6 && getCount()>0){
                    mFloatingActionButton.show();
                }
                }
            };
		mGridView.setAdapter(mAdapter);
		mGridView.getRefreshableView().setLoadingView(
				view.findViewById(R.id.loading_view));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ImageApprovalFeedViewModel> results = new ArrayList<ImageApprovalFeedViewModel>();

                for (ImageWaitingForApprovalItem imageWaitingForApprovalItem : MainViewModel.getInstance()
                        .getApprovalMainViewModel().getApprovalFeedViewModel().getResults()){

                    // Each raw item is looked up in the resolver by user id, image id and the
                    // ImageApproval feed type to get the view model that carries its approval
                    // state. The cast relies on the resolver returning that type for this feed
                    // type.
                    ImageApprovalFeedViewModel imageApprovalFeedViewModel = (ImageApprovalFeedViewModel)FeedViewModelResolver.getInstance()
                            .getFeedViewModel(imageWaitingForApprovalItem.UserId,imageWaitingForApprovalItem.ImageId,UserFeedType.ImageApproval.toString());

                    // Items still at None are left out; if every item is None, an empty batch is
                    // still sent.
                    if (imageApprovalFeedViewModel.getApprovalState() != ImageApprovalFeedViewModel.ApprovalState.None){
                        results.add(imageApprovalFeedViewModel);
                    }
                }

                sendToServer(results);
                // Hiding the grid and the button until onComplete keeps the user from pressing
                // again or changing items while the request runs.
                mFloatingActionButton.hide();
                mGridView.setVisibility(View.GONE);
            }
        };
        mFloatingActionButton.setOnClickListener(onClickListener);
        mGridView.getRefreshableView().setScrollBarPanel(R.layout.scrollbar_feed);

        return view;
	}

    private void sendToServer(List<ImageApprovalFeedViewModel> results) {
       // The callback is attached to the task after the command handler returns it. The task is
       // final so the anonymous callback can reference it and remove itself.
       final RetrieveHttpResultTask<UserImageApprovalBatchRequest, Void, Void> task = sendRequestsToServer(results);

        task.addCallback(new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Object context, Void obj) {
                MainViewModel.getInstance().getApprovalMainViewModel().getApprovalFeedViewModel().clear();
                // The feed is cleared first so the reload starts empty, then loads again from the
                // page the adapter had reached.
                MainViewModel.getInstance().getApprovalMainViewModel().getApprovalFeedViewModel().NextPageOnDemand(mAdapter.getPage());
                super.onSuccess(context, obj);
            }

            @Override
            public void onError(Object context, Exception e) {
                MatchupCrouton.makeText(ContextProvider.getActivityContext(),
                        getString(R.string.error_occurred),
                        Style.ALERT).show();
                super.onError(context, e);

            }

            @Override
            public void onComplete(Object context) {
                super.onComplete(context);
                mGridView.setVisibility(View.VISIBLE);
                mFloatingActionButton.show();
                // Removing the callback in onComplete keeps each send's callback from staying
                // attached to the task after it has finished.
                task.removeCallback(this);
            }
        });
    }

    private RetrieveHttpResultTask<UserImageApprovalBatchRequest, Void, Void> sendRequestsToServer(List<ImageApprovalFeedViewModel> results) {
        UserImageApprovalBatchRequest request = new UserImageApprovalBatchRequest();
        List<UserImageApprovalRequest> requests = new ArrayList<UserImageApprovalRequest>();

        for (ImageApprovalFeedViewModel result : results){
            UserImageApprovalRequest dto = new UserImageApprovalRequest();
            dto.Id = result.getApprovalId();
            // The state is sent as the enum constant's name through toString.
            dto.ApprovalState = result.getApprovalState().toString();
            requests.add(dto);
        }

        // A pre-sized array is passed to toArray, so the list's entries are copied into exactly
        // requests.size() slots.
        request.Requests = requests.toArray(new UserImageApprovalRequest[requests.size()]);

        return ImageApprovalCommandHandler.ChangeApprovalStateBatch(request);
    }

    @Override
    public void onTitleClick() {
		// Scrolls the view model to the top before refreshing, so reloaded results are shown from
		// the first item.
		_approvalFeed.setScrollIndex(0, true);
		_approvalFeed.Refresh();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// The grid's scroll state, kept as a Parcelable in the view model, is restored onto the
		// grid's inner AbsListView before super runs.
		if (_approvalFeed != null && _approvalFeed.getParcelable() != null) {
			PullToRefreshAdapterViewBase<?> gridview = ((PullToRefreshAdapterViewBase<?>) getView()
					.findViewById(R.id.feedGridView));
			((AbsListView) gridview.getRefreshableView())
					.onRestoreInstanceState(_approvalFeed.getParcelable());
		}

		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		MainViewModel.getInstance().getApprovalMainViewModel().getApprovalFeedViewModel().OnDeactivated();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Activated before super.onCreate; it pairs with OnDeactivated in onDestroy.
		MainViewModel.getInstance().getApprovalMainViewModel().getApprovalFeedViewModel().OnActivated();
		super.onCreate(savedInstanceState);
	}
}
