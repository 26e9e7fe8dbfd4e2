/*
 * Shared base for notification grids that lets the user select items and discard them. The discard
 * menu action collects the checked items, deletes their stored interactions in the user messages
 * database on a background thread, and then, on the UI thread, removes them from the results,
 * refreshes the grid and ends selection mode. Subclasses supply the cell views and can pass their
 * own list to the public discard overload.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.controls.listview.PagingResultsAdapterWithSelection;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.NotificationViewModelBase;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

public abstract class NotificationAdapterBase extends PagingResultsAdapterWithSelection<NotificationViewModelBase> implements PropertyChangeListener {

	public NotificationAdapterBase(Context context, View view, ResultsViewModelBase<NotificationViewModelBase> resultsViewModel,
			boolean showLoadingOnStart) {
		super(context, view, resultsViewModel, showLoadingOnStart);
	}
	
	public NotificationAdapterBase(Context context, View view,
			ResultsViewModelBase<NotificationViewModelBase> resultsViewModel,
			boolean showLoadingOnStart, boolean shouldInitOnStart) {
		super(context, view, resultsViewModel, showLoadingOnStart, shouldInitOnStart);
	}

	/**
	 * Only this constructor starts loading the results itself, by calling Init right after the
	 * base constructor; the others pass their flags on to the base.
	 */
	public NotificationAdapterBase(Context context, View view, ResultsViewModelBase<NotificationViewModelBase> resultsViewModel) {
		super(context, view, resultsViewModel);
		
		_resultsViewModel.Init();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
	    inflater.inflate(R.menu.discard_action_mode, menu);
        return true;
	}
		
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;
		if (item.getItemId() == R.id.menu_discard) {
	            discardSelectedItems();
	            result = true;
	    }
	    
	    return result;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False means the menu is left unchanged when selection mode is refreshed.
		return false;
	}
	
	/**
	 * Deletes the stored interactions of the items on a background thread, then removes them from
	 * the results, refreshes the grid and closes the selection mode.
	 */
	public void discardSelectedItems(final List<NotificationViewModelBase> notifications) {
        new AsyncTask<Void, Void, Void>() {
        	
        	@Override
        	protected Void doInBackground(Void... params) {
        		// Runs off the UI thread; each stored row is identified by message content type,
        		// date time and message id.
        		for(final NotificationViewModelBase viewModel : notifications) {
	 			   ServiceProvider.getInstance().getUserMessagesDatabaseService()
					.deleteUserInteraction(viewModel.getMessageContentType(), 
							viewModel.getDateTime(), 
							viewModel.getMessageId());
	 		   }
        		
        		return null;
        	}
        	
            @Override
            protected void onPostExecute(Void result) {
            	for(final NotificationViewModelBase viewModel : notifications) {
            		// Removal and the refresh happen here because onPostExecute runs on the UI
            		// thread, after the delete loop has finished.
            		_resultsViewModel.remove(viewModel);
            	}
            	NotificationAdapterBase.this.notifyDataSetChanged();
            	finishActionMode();
                super.onPostExecute(result);
            }
        }.executeOnExecutor(ThreadHelper.ExecutorPolicy);
	}
	
	public void discardSelectedItems() {
        // The selection is copied and sorted high to low, e.g. 1, 5, 3 become 5, 3, 1; all items
        // are looked up before any removal, so the positions still match the list.
        List<Long> positions = new ArrayList<>(getCheckedItems()); //Work on copy to avoid race condition
        Collections.sort(positions, Collections.reverseOrder());
        final ArrayList<NotificationViewModelBase> notifications =
        						new ArrayList<NotificationViewModelBase>();
        for(final long position : positions) {
		   final NotificationViewModelBase viewModel = NotificationAdapterBase.this.<NotificationViewModelBase>getItem((int)position);
		   notifications.add(viewModel);
		}
        discardSelectedItems(notifications);
	}
}
