package net.wellevo.matchup.viewmodels;

import android.widget.ListAdapter;

/**
 * Display settings for one interaction section: a title, two icon ids, a list adapter and an
 * expanded flag. The setters return this so calls can be chained, and unlike the other view models
 * they raise no property-change events.
 */
public class InteractionMetaData extends ViewModelBase {
    public String getTitle() {
        return title;
    }

    public InteractionMetaData setTitle(final String title) {
        this.title = title;
        return this;
    }

    private String title;

    public int getDefaultIcon() {
        return icon;
    }

    public InteractionMetaData setDefaultIcon(int icon) {
        this.icon = icon;
        return this;
    }

    private int icon;
    private int unreadIcon;

    public int getUnreadIcon() {
        return unreadIcon;
    }

    public InteractionMetaData setUnreadIcon(int unreadIcon) {
        this.unreadIcon = unreadIcon;
        return this;
    }

    private ListAdapter adapter;

    public ListAdapter getAdapter() {
        return adapter;
    }

    public InteractionMetaData setAdapter(final ListAdapter value) {
        adapter = value;
        return this;
    }

    /**
     * Reads the same field as isExpanded().
     */
    public boolean getIsExpanded() {
        return this.isExpanded;
    }

    private boolean isExpanded;

    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * Changes the flag without raising any event, so bound views are not told about the change.
     */
    public void setExpanded(final boolean value) {
        isExpanded = value;
    }
}
