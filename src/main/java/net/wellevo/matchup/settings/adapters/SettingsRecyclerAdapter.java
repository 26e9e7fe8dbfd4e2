/*
 * Shows each SettingsSectionViewModel as a row with a title, a subtitle and an icon, and takes its
 * tap handling from BaseSettingsRecyclerAdapter. onCreateViewHolder builds a RelativeLayout,
 * merges settings_menu_item_merge into it and caches the three child views in the holder.
 * onBindItem then fills those cached views for each item.
 */
package net.wellevo.matchup.settings.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.settings.viewmodels.SettingsSectionViewModel;

/**
 * Rows of the settings list: each section's title, subtitle and icon, laid out as a
 * SettingsMenuItemView row (the settings_menu_item_merge layout).
 */
public class SettingsRecyclerAdapter extends BaseSettingsRecyclerAdapter<SettingsSectionViewModel, SettingsRecyclerAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final ImageView icon;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.text1);
            subtitle = (TextView) itemView.findViewById(R.id.text2);
            icon = (ImageView) itemView.findViewById(R.id.icon);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A merge layout can only be inflated into an existing parent with attachToRoot set to
        // true, so the row's RelativeLayout is created here and passed to inflate.
        RelativeLayout row = new RelativeLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_menu_item_merge, row, true);
        row.setClickable(true);
        return new ViewHolder(row);
    }

    @Override
    protected void onBindItem(ViewHolder holder, SettingsSectionViewModel item) {
        // The merged layout may lack any of the three views, so each one is set only when
        // findViewById found it in the row.
        if (holder.title != null)
            holder.title.setText(item.getTitle());
        if (holder.subtitle != null)
            holder.subtitle.setText(item.getSubtitle());
        if (holder.icon != null)
            holder.icon.setImageResource(item.getIconResource());
    }
}
