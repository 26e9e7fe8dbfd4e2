/*
 * Draws the notification grid, choosing a like or follower cell from the type of each item, while
 * the base class handles selection and discard. Each new cell is set up for drag and drop:
 * dragging resolves the notification's user, the main action runs the notification's click handler
 * and marks it read, and a custom drop target deletes just that notification. Tapping the liked
 * image on a like cell opens the account's photos in full screen once its image list is loaded.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.DropCustomAction;
import net.wellevo.matchup.common.FollowerView;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.InteractionViewBase;
import net.wellevo.matchup.common.LikeView;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.controls.AmazingGridView;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.dragdrop.DropView;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.models.PagedResultsDTO;
import net.wellevo.matchup.viewmodels.FollowerViewModel;
import net.wellevo.matchup.viewmodels.GossipNotificationViewModel;
import net.wellevo.matchup.viewmodels.LikeViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.NotificationViewModelBase;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class NotificationsAdapter extends NotificationAdapterBase {

	public NotificationsAdapter(Context context, AmazingGridView view, ResultsViewModelBase resultsViewModel) {
		super(context, view, resultsViewModel);
	}
		
	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		InteractionViewBase<?> view = null;
	    if (convertView != null &&
	    	convertView instanceof InteractionViewBase) {
	    	view = (InteractionViewBase<?>)convertView;
	    }  else {
	    	// Only new cells are built by type; a gossip notification (type 2) or an unknown item
	    	// (-1) matches no case and gets a plain empty View.
	    	switch (getItemViewType(position)) {
			case 0:
				view = new LikeView(_context, R.layout.like_item);
				// Final alias so the click handler can read the cell's current like model at tap
				// time.
				final InteractionViewBase<?> likeView = view; 
				view.findViewById(R.id.likeitem_likedImage).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MainViewModel.getInstance().setActiveViewModel(MainViewModel.getInstance().getAccountViewModel());
						final UserViewModel userViewModel = MainViewModel.getInstance().getAccountViewModel();
						userViewModel.setActiveViewModel(userViewModel.getSingleImageViewModel(),true);
						userViewModel.getSingleImageViewModel().setIsFullScreen(true);
						// The init task may still be loading the account's images; the callback
						// copies them into the single-image model and selects the liked image.
						final HttpResultTask<PagedResultsDTO<?>> initImagesTask = (HttpResultTask) userViewModel.getImagesViewModel().getInitTask();
						AsyncCallback<PagedResultsDTO<?>> callback = new AsyncCallback<PagedResultsDTO<?>>() {
							@Override
							public void onSuccess(Object currentResult,
									PagedResultsDTO<?> results) {
								userViewModel.getSingleImageViewModel().setImages(userViewModel.getImagesViewModel().getResults());
								userViewModel.getSingleImageViewModel().setSelectedImage(((LikeView)likeView).getViewModel().getImageViewModel());
								// Removes itself so it runs once, not on every later completion of
								// the task.
								initImagesTask.removeCallback(this);
								super.onSuccess(currentResult, results);
							}
						};
						// If no load is needed, the callback runs at once with null arguments,
						// which it ignores because it reads the results from the images view
						// model.
						if (initImagesTask.getTaskState().NoInitializationRequired()) {
							callback.onSuccess(null, null);
						} else {
							initImagesTask.addCallback(callback);
						}
					}
				});
				break;
			case 1:
				view = new FollowerView(_context, R.layout.follow_item);
				break;
			}
	    	if (view == null)
	    		return new View(_context);
	    	final InteractionViewBase<?> interactionView = view;
	    	ImageView userImageView = (ImageView) view.findViewById(R.id.conversationitem_imageView);
	    	final ImageView userImageViewObj = userImageView;
	    		  DragDropHelper.Initialize(view, userImageViewObj, 
	  				  userImageViewObj, 
	  			new Func<UserViewModel>() {

	  					@Override
	  					public UserViewModel get() {
	  						return UserViewModelResolver.getInstance().getUserViewModel(
	  							((NotificationViewModelBase)interactionView.getViewModel()).getUserViewModel());
	  					}
	  		  },
	  		new Func<ViewModelBase>() {
	  				
	  			@Override
	  			public ViewModelBase get() {
	  				return null;
	  			}
	  		}, new Action<UserViewModel>() {
	  				
	  			@Override
	  			public void perform(UserViewModel userViewModel) {
	  				((NotificationViewModelBase)interactionView.getViewModel()).onClick(userViewModel);
	  				((NotificationViewModelBase)interactionView.getViewModel()).markAsRead();
	  			}
	  		},
	  		new DropCustomAction(new Action<DropView>() {
				
				@Override
				public void perform(
						final DropView dropView) {
					// Wraps the single item so it goes through the same background delete and grid
					// refresh as a menu discard.
					final ArrayList<NotificationViewModelBase> list = new ArrayList<NotificationViewModelBase>();
					list.add(interactionView.getViewModel());
					NotificationsAdapter.this.discardSelectedItems(list);
				}
			}, R.drawable.matchup_one_click_delete_notification), true);
	    }
	    
	    // Items that are neither likes nor followers leave the cell unbound.
	    if (getItem(position) instanceof LikeViewModel) {
	    	((LikeView)view).setViewModel((LikeViewModel)getItem(position));
	    } else if (getItem(position) instanceof FollowerViewModel) {
	    	((FollowerView)view).setViewModel((FollowerViewModel)getItem(position));
	    }
	    
	    return view;
	}
	
	@Override
	public int getItemViewType(int position) {
	    // Maps likes to 0, followers to 1, gossip notifications to 2 and anything else to -1; 0 to
	    // 2 stay within the count of 3 reported below.
	    return (getItem(position) instanceof LikeViewModel)?0 :
	    	   (getItem(position) instanceof FollowerViewModel)? 1 : 
	    	   (getItem(position) instanceof GossipNotificationViewModel)? 2 : -1;
	}
	
	@Override
	public int getViewTypeCount() {
	    return 3; // Count of different layouts
	}
}
