/*
 * Backs a grid of gossip messages for one user, taking its paged results from that user's gossip
 * view model and drawing each message with a GossipMessageView. In selection mode the discard menu
 * action blurs the checked gossips instead of removing them: items are gathered on the UI thread,
 * blur requests are sent from a background task, and each item is flagged blurred when its request
 * continues. Every data change also scrolls the grid to its last row.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.GossipCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.controls.listview.PagingResultsAdapterWithSelection;
import net.wellevo.matchup.data.BlurGossipRequest;
import net.wellevo.matchup.http.apache.AsyncContinuation;
import net.wellevo.matchup.viewmodels.chat.GossipItemViewModel;

public class GossipAdapter extends PagingResultsAdapterWithSelection<GossipItemViewModel>{

	/**
	 * Id of the user whose gossip is shown; it is handed to each cell and put into every blur
	 * request.
	 */
	private String userId;
	
	public GossipAdapter(Context context, View view, String userId) {
		super(context, view,
			UserViewModelResolver.getInstance().getUserViewModel(userId).getGossipViewModel());
		this.userId = userId;
	}
	
	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		GossipMessageView view = null;
    	if (convertView != null &&
    		convertView instanceof GossipMessageView) {
    		view = (GossipMessageView)convertView;
    	}  else {
    		view = new GossipMessageView(userId, _context, R.layout.gossip_item);
    	}
    	
    	final GossipItemViewModel message = this.<GossipItemViewModel>getItem(position);    	
    	view.setViewModel(message);
    	
    	return view;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
	    // Reuses the discard menu; its menu_discard item triggers the blur in onActionItemClicked.
	    inflater.inflate(R.menu.discard_action_mode, menu);
        return true;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;
		if (item.getItemId() == R.id.menu_discard) {
	            blurSelectedItems();
	            result = true;
	    }
	    
	    return result;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the platform the menu needed no update.
		return false;
	}
	
	private void blurSelectedItems() {
		List<Long> positions = new ArrayList<>(getCheckedItems()); //Work on copy to avoid race condition
        // Descending order visits the items bottom to top, e.g. checked positions 2, 7, 4 are
        // looked up as 7, 4, 2.
        Collections.sort(positions, Collections.reverseOrder());        
        
        final List<GossipItemViewModel> viewModels = new ArrayList<>();
        for (long position : positions) {
        	viewModels.add(this.<GossipItemViewModel>getItem((int)position));
        }
        
        new AsyncTask<Void, Void, Void>() {
        	
        	@Override
        	protected Void doInBackground(Void... params) {
        		for(final GossipItemViewModel viewModel : viewModels) {
	 			   // The items were looked up on the UI thread before this task started,
	 			   // so a list changed meanwhile cannot yield a different item.
	 			   final BlurGossipRequest request = new BlurGossipRequest();
	 	            request.UserId = GossipAdapter.this.userId;
	 										 	            request.GossipId = viewModel.getGossipId();
	 			   GossipCommandHandler.Blur(request, new 
	 					   AsyncContinuation<Void>() {
	 											
	 						@Override
	 						public Void continueWith(Object currentResult, Void newResult) {
	 							// The item is marked blurred only when the request's continuation
	 							// runs, and the bound cell then updates through its isBlurred
	 							// binding.
	 							viewModel.setIsBlurred(true);
	 							return super.continueWith(currentResult, newResult);
	 						}
	 			   });
	 		   }
        		
        		return null;
        	}
        	
            @Override
            protected void onPostExecute(Void result) {
            	// Runs on the UI thread after the loop has issued every request, closing selection
            	// mode.
            	finishActionMode();
                super.onPostExecute(result);
            }
        }.executeOnExecutor(ThreadHelper.ExecutorPolicy);
	}
	
	@Override
    public void notifyDataSetChanged() {
    	// Jumps to the newest, bottom row after every refresh; with an empty list getCount() - 1
    	// is -1, so Math.max clamps the selection to 0.
    	super.notifyDataSetChanged();
    	((PullToRefreshGridView)_view).getRefreshableView().setSelection(
    			Math.max(0, this.getCount() - 1));
    }
}
