/*
 * Tracks a multi-selection by item id for a BaseAdapter that is also a MultiChoiceAdapter and an
 * ActionMode.Callback, casting the owner to both. setAdapterView installs the helper as the view's
 * click and long-click listener. Clicks flow into setItemChecked, which starts the action mode on
 * the first check, retitles it on every change and finishes it when the set empties. The owner's
 * getView passes each row through getView here to show its checked state, and the owner's
 * onDestroyActionMode must call the one here so the set is cleared and the rows redrawn.
 */
package net.wellevo.matchup.libs.multichoiceadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the checked item ids of an adapter that implements MultiChoiceAdapter and
 * ActionMode.Callback. A long press checks an item and opens the action mode; while it is open a
 * tap toggles items (or opens them, per the policy); unchecking the last item or finishing the
 * mode clears the selection.
 */
public class MultiChoiceAdapterHelper implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String SAVED_SELECTION = "mca__selection";

    private final BaseAdapter owner;
    /**
     * Holds item ids from the adapter, not positions; being a set, it holds an id at most once.
     */
    private final Set<Long> checkedItems = new HashSet<Long>();
    private AdapterView<? super BaseAdapter> adapterView;
    private Context context;
    /**
     * Set by startActionMode and cleared by onDestroyActionMode; click handling tests it to tell
     * whether selection mode is on.
     */
    private ActionMode actionMode;
    private AdapterView.OnItemClickListener itemClickListener;
    private ItemClickInActionModePolicy itemClickInActionModePolicy = ItemClickInActionModePolicy.SELECT;

    public MultiChoiceAdapterHelper(BaseAdapter owner) {
        this.owner = owner;
    }

    /**
     * Must be called before the first click so the helper receives the view's clicks; it replaces
     * any listeners already on the view, so other click handling has to go through
     * setOnItemClickListener.
     */
    public void setAdapterView(AdapterView<? super BaseAdapter> adapterView, Context context) {
        this.adapterView = adapterView;
        this.context = context;
        adapterView.setOnItemClickListener(this);
        adapterView.setOnItemLongClickListener(this);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Receives taps made outside the action mode; null means such taps do nothing.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public ItemClickInActionModePolicy getItemClickInActionModePolicy() {
        return itemClickInActionModePolicy;
    }

    public void setItemClickInActionModePolicy(ItemClickInActionModePolicy policy) {
        itemClickInActionModePolicy = policy;
    }

    /**
     * Writes the ids under SAVED_SELECTION as a long array in the set's iteration order; an empty
     * selection stores an empty array.
     */
    public void save(Bundle outState) {
        long[] ids = new long[checkedItems.size()];
        int i = 0;
        for (Long id : checkedItems)
            ids[i++] = id;
        outState.putLongArray(SAVED_SELECTION, ids);
    }

    public Set<Long> getCheckedItems() {
        // Returns a copy, so changes made to it never reach the helper's set.
        return new HashSet<Long>(checkedItems);
    }

    public int getCheckedItemCount() {
        return checkedItems.size();
    }

    public boolean isChecked(long id) {
        return checkedItems.contains(id);
    }

    public void setItemChecked(long id, boolean checked) {
        // add and remove report whether the set changed, so checking an id already checked, or
        // unchecking one not held, does nothing at all.
        boolean changed = checked ? checkedItems.add(id) : checkedItems.remove(id);
        if (!changed)
            return;
        // Unchecking the last id ends the action mode instead of retitling it.
        if (checkedItems.isEmpty()) {
            finishActionMode();
            return;
        }
        // The first checked id opens the mode: a long press on id 7 with nothing checked adds it,
        // starts the mode and sets the title from the owner's getActionModeTitle(1).
        if (actionMode == null)
            startActionMode();
        updateTitle();
        // Redraws the rows so getView can apply the new checked state.
        owner.notifyDataSetChanged();
    }

    /**
     * With a running mode, clearing is left to the owner's onDestroyActionMode callback; without
     * one, a non-empty selection is cleared directly.
     */
    public void finishActionMode() {
        if (actionMode != null)
            actionMode.finish();
        else if (!checkedItems.isEmpty())
            onDestroyActionMode();
    }

    /** Called by the owner's ActionMode.Callback.onDestroyActionMode. */
    public void onDestroyActionMode() {
        actionMode = null;
        checkedItems.clear();
        owner.notifyDataSetChanged();
    }

    public String getActionModeTitle(int selectCount) {
        return selectCount + " selected";
    }

    /**
     * Applies the checked state of the item at the position to its row view.
     */
    public View getView(int position, View viewWithoutSelection) {
        // A null row is returned unchanged.
        if (viewWithoutSelection != null) {
            boolean checked = isChecked(owner.getItemId(position));
            // Rows that implement Checkable get setChecked; any other row falls back to its
            // activated state.
            if (viewWithoutSelection instanceof Checkable)
                ((Checkable) viewWithoutSelection).setChecked(checked);
            else
                viewWithoutSelection.setActivated(checked);
        }
        return viewWithoutSelection;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the mode is open a tap toggles a checkable item and never reaches the outside
        // listener; a tap on a non-checkable item then does nothing.
        if (actionMode != null && itemClickInActionModePolicy == ItemClickInActionModePolicy.SELECT) {
            if (isCheckable(parent, position))
                setItemChecked(id, !isChecked(id));
        } else if (itemClickListener != null) {
            itemClickListener.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unhandled for rows such as headers; returning true
        // marks it consumed, so AdapterView sends no click after it.
        if (!isCheckable(parent, position))
            return false;
        // A long press toggles, so one on an already checked item unchecks it.
        setItemChecked(id, !isChecked(id));
        return true;
    }

    private boolean isCheckable(AdapterView<?> parent, int position) {
        // List positions count header rows; the adapter's do not.
        int adapterPosition = parent instanceof ListView ? position - ((ListView) parent).getHeaderViewsCount() : position;
        // Bounds are checked before the owner is asked, so header rows, negative here, and rows
        // past the adapter's count are never checkable.
        return adapterPosition >= 0 && adapterPosition < owner.getCount()
                && ((MultiChoiceAdapter) owner).isItemCheckable(adapterPosition);
    }

    private void startActionMode() {
        ActionMode.Callback callback = (ActionMode.Callback) owner;
        // Prefers the adapter view, then an Activity context; with neither the mode stays null and
        // the next change tries again.
        if (adapterView != null)
            actionMode = adapterView.startActionMode(callback);
        else if (context instanceof Activity)
            actionMode = ((Activity) context).startActionMode(callback);
    }

    private void updateTitle() {
        // The title text comes from the owner's MultiChoiceAdapter method, not from
        // getActionModeTitle in this class.
        if (actionMode != null)
            actionMode.setTitle(((MultiChoiceAdapter) owner).getActionModeTitle(checkedItems.size()));
    }
}
