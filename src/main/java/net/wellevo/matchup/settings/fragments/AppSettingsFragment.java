/*
 * Shows five notification switches, each row's toggle tied to one boolean in
 * SharedPreferencesService. initView reads each stored value, sets the toggle and then attaches a
 * listener that writes every change back at once, so the page has no save step. bindSwitch holds
 * that shared order of steps for all five rows.
 */
package net.wellevo.matchup.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.SharedPreferencesService;

/**
 * App settings page: switches for which notifications the app shows (messages, likes, gossip,
 * followers, video calls), read from and written to SharedPreferencesService.
 */
public class AppSettingsFragment extends SettingsFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_app_fragment, container, false);
        return initView(rootView);
    }

    @Override
    public View initView(View view) {
        // All five listeners capture this one service instance, so writes go through the same
        // object the values were read from.
        final SharedPreferencesService preferences = ServiceProvider.getInstance().getSharedPreferencesService();

        // The getters return a Boolean, which bindSwitch treats as off when null.
        bindSwitch(view, R.id.messagesNotificationSettingsMenu, preferences.getIsMessagesNotificationSupported(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                preferences.setIsMessagesNotificationSupported(isChecked);
            }
        });
        bindSwitch(view, R.id.likesNotificationSettingsMenu, preferences.getIsLikesNotificationSupported(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                preferences.setIsLikesNotificationSupported(isChecked);
            }
        });
        bindSwitch(view, R.id.gossipNotificationSettingsMenu, preferences.getIsGossipNotificationSupported(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                preferences.setIsGossipNotificationSupported(isChecked);
            }
        });
        bindSwitch(view, R.id.followersNotificationSettingsMenu, preferences.getIsFollowersNotificationSupported(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                preferences.setIsFollowersNotificationSupported(isChecked);
            }
        });
        bindSwitch(view, R.id.videoCallsNotificationSettingsMenu, preferences.getIsVideoCallsNotificationSupported(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                preferences.setIsVideoCallsNotificationSupported(isChecked);
            }
        });

        return super.initView(view);
    }

    /**
     * Sets the row's switch to the stored value before listening, so showing it writes nothing.
     */
    private static void bindSwitch(View view, int rowId, Boolean value, CompoundButton.OnCheckedChangeListener listener) {
        // Every row holds a view with the id switchToggle. Looking it up inside the row found by
        // rowId gets that row's own toggle; searching from the root would return the first row's
        // toggle each time.
        CompoundButton toggle = (CompoundButton) view.findViewById(rowId).findViewById(R.id.switchToggle);
        // Boolean.TRUE.equals maps null to false instead of throwing on unboxing, so an unset
        // preference shows as off.
        toggle.setChecked(Boolean.TRUE.equals(value));
        toggle.setOnCheckedChangeListener(listener);
    }
}
