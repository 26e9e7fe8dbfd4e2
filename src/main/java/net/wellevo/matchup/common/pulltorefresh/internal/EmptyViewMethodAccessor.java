package net.wellevo.matchup.common.pulltorefresh.internal;

import android.view.View;

/**
 * Lets any view take an empty view the same way an AdapterView does.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Sets the empty View. AdapterView has a different method of setting
	 * the empty view, so this allows any view to easily implement it.
	 *
	 * @param emptyView
	 *            - Empty View to add to View
	 */
	void setEmptyView(View emptyView);

    /**
	 * Sets the empty View through the underlying implementation.
	 *
	 * @param emptyView
	 *            - Empty View to add to View
	 */
	void setEmptyViewInternal(View emptyView);
}
