/*
 * Keeps a list of items for a RecyclerView and reports row taps and long presses to one listener,
 * together with the item that sits under the row at the moment of the tap. Subclasses create the
 * view holders and fill rows through onBindItem. Binding also sets the click listeners. At click
 * time the holder's current adapter position picks the item, not the position the row was bound
 * at. updateList swaps the whole list and refreshes every row.
 */
package net.wellevo.matchup.settings.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler adapter over a list of items whose rows report taps and long presses, with the tapped
 * item, to one OnItemClickListener.
 */
public abstract class BaseSettingsRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener<T> {
        void onItemClick(View view, T item, boolean isLongClick);
    }

    /**
     * Starts as an empty list rather than null, so getItemCount and getItem work before the first
     * updateList.
     */
    private List<T> items = new ArrayList<T>();
    private OnItemClickListener<T> onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        onItemClickListener = listener;
    }

    /**
     * Shows the given list (kept, not copied, so changes made to it show on the next refresh).
     */
    public void updateList(List<T> items) {
        // A null list becomes an empty one, so the adapter shows no rows instead of failing in
        // getItemCount.
        this.items = items != null ? items : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        onBindItem(holder, getItem(position));
        // Listeners are set again on every bind and replace those left from the holder's earlier
        // item. They look up the position only when tapped, so a row that moved since binding
        // still reports its current item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyItemClick(holder, v, false);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press. When there is no listener or the
                // position is stale, false lets the press fall through.
                return notifyItemClick(holder, v, true);
            }
        });
    }

    private boolean notifyItemClick(VH holder, View view, boolean isLongClick) {
        int position = holder.getAdapterPosition();
        // NO_POSITION comes while a row is being removed or right after the data changed and
        // before layout. The size check keeps an index from going past a list that has shrunk
        // since.
        if (onItemClickListener == null || position == RecyclerView.NO_POSITION || position >= items.size())
            return false;
        onItemClickListener.onItemClick(view, items.get(position), isLongClick);
        return true;
    }

    protected abstract void onBindItem(VH holder, T item);
}
