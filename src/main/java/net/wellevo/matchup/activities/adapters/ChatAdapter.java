/*
 * List adapter for one chat conversation, keyed by a user ID string whose chat view model supplies
 * the messages. Scrolling to the top requests the next older page, using the continuation token as
 * a page number. notifyDataSetChanged keeps the scroll position: it jumps to the last message on
 * the first load and shifts the selection by the number of added items on later loads. Deleting
 * selected messages removes each one from the message database on a background task, then drops
 * them from the list on the UI thread, refreshes and closes the action mode.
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
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.controls.listview.PagingResultsAdapterWithSelection;
import net.wellevo.matchup.controls.listview.SizeAwareAmazingListView;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.chat.MessageViewModelBase;

public class ChatAdapter extends PagingResultsAdapterWithSelection<MessageViewModelBase>
{
    /**
     * User ID string for the conversation. It is passed to the resolver, to every ChatMessageView
     * and to the database delete.
     */
    private String userViewModel;

    public ChatAdapter(Context context, View view, String userViewModel)
    {
        super(context, view, UserViewModelResolver.getInstance().getUserViewModel(userViewModel).getChatViewModel());
        this.userViewModel = userViewModel;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // Paging is triggered only when the list is not empty and its first row is visible, that
        // is, when the oldest loaded message is reached.
        if (totalItemCount != 0 && firstVisibleItem == 0)
        {
            // A null token means there are no older pages to request.
            if (_resultsViewModel.getContinuationToken() != null)
            {
                // The token must be numeric; otherwise Integer.valueOf throws
                // NumberFormatException.
                int page = Integer.valueOf(_resultsViewModel.getContinuationToken());
                // No page is requested while the init task's state reports
                // NoInitializationRequired.
                if (!_resultsViewModel.getInitTask().getTaskState().NoInitializationRequired())
                {
                    onNextPageRequested(page);
                }
            }
        }
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent)
    {
        ChatMessageView view = null;
        if (convertView != null && convertView instanceof ChatMessageView)
        {
            view = (ChatMessageView) convertView;
        }
        else
        {
            view = new ChatMessageView(userViewModel, _context, R.layout.chat_item);
        }
        MessageViewModelBase message = (MessageViewModelBase) getItem(position);
        view.setViewModel(message);
        return view;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.discard_action_mode, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        boolean result = false;
        if (item.getItemId() == R.id.menu_discard)
        {
            // Unlike AccountImageAdapter, the action mode is closed in onPostExecute, after the
            // deletes finish.
            discardSelectedItems();
            result = true;
        }
        return result;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        return false;
    }

    private void discardSelectedItems()
    {
        // The message objects are captured before the task starts, so later removal works by
        // object rather than by position.
        final List<Long> positions = new ArrayList<Long>(getCheckedItems());
        Collections.sort(positions, Collections.reverseOrder());
        final List<MessageViewModelBase> viewModels = new ArrayList<MessageViewModelBase>();
        for (long pos : positions)
        {
            viewModels.add((MessageViewModelBase) getItem((int) pos));
        }
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(final Void... params)
            {
                for (MessageViewModelBase viewModel : viewModels)
                {
                    // Each message is deleted from the message database by its tag, and is
                    // removed from the list afterwards on the UI thread.
                    ServiceProvider.getInstance().getUserMessagesDatabaseService().deleteUserMessage(userViewModel, viewModel.getTag());
                }
                return null;
            }

            protected void onPostExecute(Void result)
            {
                for (MessageViewModelBase viewModel : viewModels)
                {
                    // Messages are removed from the list only after every database delete has
                    // returned.
                    _resultsViewModel.remove(viewModel);
                }
                notifyDataSetChanged();
                finishActionMode();
                super.onPostExecute(result);
            }
        };
        task.executeOnExecutor(ThreadHelper.ExecutorPolicy, new Void[]{});
    }

    /**
     * Item count recorded after the last handled load; 0 means the first load has not been handled
     * yet.
     */
    private int lastPage = 0;

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        // First load: jump to the newest message at the bottom and record the count. For example,
        // 20 messages select position 19 and set lastPage to 20.
        if (lastPage == 0 && getCount() > 0)
        {
            // old messages
            ((SizeAwareAmazingListView) _view).setSelection(Math.max(0, getCount() - 1));
            // The task state is reset after each load handled here, before the next load is
            // checked against it.
            _resultsViewModel.getInitTask().getTaskState().reset();
            lastPage = getCount();
        } else if (_resultsViewModel.getInitTask().getTaskState().getIsInitialized()) {
            // got new messages
            _resultsViewModel.getInitTask().getTaskState().reset();
            ((SizeAwareAmazingListView) _view).setSelection(Math.max(0, ((SizeAwareAmazingListView) _view).getSelectedItemPosition() + getCount() - lastPage));
            // After older messages are prepended, the selection moves by the number of added items
            // so the same message stays in view. For example, 20 messages before and 40 now move a
            // selection at 0 to 20, and lastPage becomes 40.
            lastPage = getCount();
        }
    }
}
