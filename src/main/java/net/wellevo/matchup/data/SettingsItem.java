/*
 * Represents one settings entry whose display name is resolved from a string resource when it is
 * constructed, which needs the activity context from ContextProvider. An optional callback runs
 * each time a view is attached through setView.
 */
package net.wellevo.matchup.data;

import android.view.View;
import android.widget.RelativeLayout;

import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class SettingsItem {

    private Action<View> onViewInit;
    private RelativeLayout view;
    public String name;

    public SettingsItem(int resourceId, Action<View> onViewInit) {
        name = ContextProvider.getActivityContext().getResources().getString(resourceId);
        this.onViewInit = onViewInit;
    }

    public RelativeLayout getView() {
        return view;
    }

    public void setView(RelativeLayout view) {
        this.view = view;
        // A null callback is allowed; the view is still stored, and getView returns null until
        // setView has run.
        if (onViewInit != null)
            onViewInit.perform(view);
    }
}
