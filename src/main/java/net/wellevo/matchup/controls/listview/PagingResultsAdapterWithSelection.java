/*
 * Adds multi-choice selection to the paging results adapter. It hands checked-item state,
 * action-mode handling and row decoration to a MultiChoiceAdapterHelper created during
 * construction. Each constructor runs the base setup and then InitSelection. InitSelection finds
 * the underlying AbsListView, attaches the helper when selection is supported, and ends the action
 * mode whenever the view model reports deactivation. Rows come from the base adapter and then pass
 * through the helper, and dispose closes the action mode before the base cleanup.
 */
package net.wellevo.matchup.controls.listview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.Set;

import net.wellevo.matchup.activities.adapters.PagingResultsAdapter;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshBase;
import net.wellevo.matchup.libs.multichoiceadapter.ItemClickInActionModePolicy;
import net.wellevo.matchup.libs.multichoiceadapter.MultiChoiceAdapter;
import net.wellevo.matchup.libs.multichoiceadapter.MultiChoiceAdapterHelper;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

/*
* A paging results adapter that adds multi-choice selection support to its list view
* through MultiChoiceAdapterHelper
* */
public abstract class PagingResultsAdapterWithSelection<T>
        extends PagingResultsAdapter<T>
        implements ActionMode.Callback, MultiChoiceAdapter {

    /**
     * Read by InitSelection and setOnItemClickListener; only the six-argument constructor can turn
     * it off, and it assigns it before calling InitSelection so the choice takes effect.
     */
    private boolean _supportsSelection = true;
    //region Members

    private MultiChoiceAdapterHelper helper;

    //endregion

    //region C'tor
    public PagingResultsAdapterWithSelection(Context context, View view, ResultsViewModelBase<T> resultsViewModel) {
        super(context, view, resultsViewModel);
        InitSelection();
    }

    public PagingResultsAdapterWithSelection(Context context, View view, ResultsViewModelBase<T> resultsViewModel, boolean showLoadingOnStart) {
        super(context, view, resultsViewModel, showLoadingOnStart);
        InitSelection();
    }

    public PagingResultsAdapterWithSelection(Context context, View view, ResultsViewModelBase<T> resultsViewModel, boolean showLoadingOnStart, boolean shouldInitOnStart) {
        super(context, view, resultsViewModel, showLoadingOnStart, shouldInitOnStart);
        InitSelection();
    }

    public PagingResultsAdapterWithSelection(Context context, View view, ResultsViewModelBase<T> resultsViewModel, boolean showLoadingOnStart, boolean shouldInitOnStart, boolean supportsSelection) {
        super(context, view, resultsViewModel, showLoadingOnStart, shouldInitOnStart);
        _supportsSelection = supportsSelection;
        InitSelection();
    }

    private void InitSelection() {
        // Created first because setAdapterView and every delegating method go through it; after
        // any constructor it is non-null.
        helper = new MultiChoiceAdapterHelper(this);

        // A pull-to-refresh wrapper is unwrapped to its refreshable view, and a bare AbsListView
        // is used as is. Any other view leaves this null, so no selection wiring or selector
        // change happens.
        AbsListView listView = null;
        if (_view instanceof PullToRefreshBase) {
            listView = (AbsListView) ((PullToRefreshBase) _view).getRefreshableView();
        } else if (_view instanceof AbsListView) {
            listView = (AbsListView) _view;
        }

        if (listView != null) {
            if (_supportsSelection)
                setAdapterView(listView, _context);

            // A colour of 0 gives a fully transparent selector, and it is applied even when
            // selection is off.
            listView.setSelector(new ColorDrawable(0));
        }

        // Only a switch to not activated does anything here: it closes any open action mode.
        _resultsViewModel.addActivationListener(new Action<Boolean>() {
            @Override
            public void perform(Boolean isActivated) {

                if (!isActivated)
                    finishActionMode();
            }
        });
    }

    //endregion

    public void setAdapterView(AdapterView<? super BaseAdapter> adapterView, Context _context) {
        // The _context parameter shadows the inherited field; InitSelection passes that field in.
        helper.setAdapterView(adapterView, _context);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // With selection on, clicks are routed through the helper; otherwise the listener goes
        // straight onto the resolved list view, and it is dropped if no list view was found.
        if (_supportsSelection)
            helper.setOnItemClickListener(listener);
        else {
            AbsListView listView = null;
            if (_view instanceof PullToRefreshBase) {
                listView = (AbsListView) ((PullToRefreshBase) _view).getRefreshableView();
            } else if (_view instanceof AbsListView) {
                listView = (AbsListView) _view;
            }

            if (listView != null) {
                listView.setOnItemClickListener(listener);
            }
        }
    }

    public void save(Bundle outState) {
        helper.save(outState);
    }

    public void setItemChecked(long id, boolean checked) {
        helper.setItemChecked(id, checked);
    }

    public Set<Long> getCheckedItems() {
        return helper.getCheckedItems();
    }

    public int getCheckedItemCount() {
        return helper.getCheckedItemCount();
    }

    public boolean isChecked(long id) {
        return helper.isChecked(id);
    }

    public ItemClickInActionModePolicy getItemClickInActionModePolicy() {
        return helper.getItemClickInActionModePolicy();
    }

    public void setItemClickInActionModePolicy(ItemClickInActionModePolicy itemClickInActionModePolicy) {
        helper.setItemClickInActionModePolicy(itemClickInActionModePolicy);
    }

    protected void finishActionMode() {
        helper.finishActionMode();
    }

    protected Context getContext() {
        return helper.getContext();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        helper.onDestroyActionMode();
    }

    @Override
    public boolean isItemCheckable(int position) {
        // Every position is checkable; subclasses may override this to narrow it.
        return true;
    }

    @Override
    public String getActionModeTitle(int selectCount) {
        return helper.getActionModeTitle(selectCount);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Final, so subclasses cannot bypass the helper: the base adapter builds the row, and the
        // view the helper returns for it is what the list shows.
        View viewWithoutSelection = super.getView(position, convertView, parent);
        View view = helper.getView(position, viewWithoutSelection);
        return view;
    }

    @Override
    public void dispose() {
        // The action mode is closed while the helper is still in place. The view model's
        // activation listeners are then cleared so later activation changes no longer reach this
        // adapter, and only after that does the base adapter clean up.
        finishActionMode();
        _resultsViewModel.clearActivationListeners();
        super.dispose();
    }

}
