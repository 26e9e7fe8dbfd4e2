/*
 * Grid adapter for the user's own images that lets several images be selected and deleted through
 * a contextual action bar. The discard item collects the image IDs at the checked positions. A
 * background task then deletes each image through ImageCommandHandler and removes it from the
 * results view model, with the app-wide busy flag raised while it runs. When the task ends, the
 * grid is refreshed and the busy flag is lowered.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.wellevo.matchup.commands.ImageCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.common.UserImageView;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

public class AccountImageAdapter extends UserImageAdapter
{
    public AccountImageAdapter(Context context, PullToRefreshGridView gridview, ResultsViewModelBase<String> resultsViewModel)
    {
        super(context, gridview, resultsViewModel, true);
    }

    /**
     * Left empty, so image views get no setup beyond the base adapter's.
     */
    @Override
    protected void InitView(UserImageView view)
    {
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
            discardSelectedItems();
            // The action mode is closed as soon as the task is launched, not when it finishes.
            finishActionMode();
            result = true;
        }
        return result;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu arg1)
    {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }

    public void discardSelectedItems()
    {
        // Checked positions are copied and sorted highest first, for example 2, 5, 0 becomes 5, 2,
        // 0. The IDs are read from the adapter before anything is removed, so the order only
        // decides the order of deletion.
        List<Long> positions = new ArrayList<Long>(getCheckedItems());
        Collections.sort(positions, Collections.reverseOrder());

        ArrayList<String> viewModels = new ArrayList<String>();
        for (Long pos : positions)
        {
            String viewModel = (String) getItem(pos.intValue());
            viewModels.add(viewModel);
        }
        discardSelectedItems(viewModels);
    }

    private void discardSelectedItems(final List<String> viewModels)
    {
        List<Long> positions = new ArrayList<Long>(getCheckedItems());
        Collections.sort(positions, Collections.reverseOrder());
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(final Void... params)
            {
                // The flag is raised on the worker thread and lowered in onPostExecute, so it
                // stays set for the whole batch.
                MainViewModel.getInstance().setIsBusy(true);
                for (String viewModel : viewModels)
                {
                    // Each image is deleted by its ID, with the task itself passed as the call's
                    // context object, and is then dropped from the results list.
                    ImageCommandHandler.DeleteImage(viewModel, this, null, null);
                    _resultsViewModel.remove(viewModel);
                }
                return null;
            }

            protected void onPostExecute(Void result)
            {
                // Runs on the UI thread after all removals, so the grid redraws once for the whole
                // batch.
                AccountImageAdapter.this.notifyDataSetChanged();
                MainViewModel.getInstance().setIsBusy(false);
                super.onPostExecute(result);
            }
        };
        task.executeOnExecutor(ThreadHelper.ExecutorPolicy, new Void[]{});
    }
}
