/*
 * Initializes the imported api library's peer dialog only on ARM processors (os.arch containing
 * "arm" or "aarch64") and only when shared preferences mark the app as used as a peer. It sets the
 * dialog type, the button texts for peers and non-peers, a terms link and the theme colors before
 * calling init.
 */
package net.wellevo.matchup.activities.helpers;

import android.app.Activity;

import io.pelbenor.vpn_api.api;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.services.ServiceProvider;

public class HolaHelper {

    public static void Init(Activity activity)
    {

        if ((System.getProperty("os.arch").contains("arm") || System.getProperty("os.arch").contains("aarch64")) && ServiceProvider.getInstance().getSharedPreferencesService().getIsUsedAsAPeer()) {
            api.set_dialog_type(api.DIALOG_TYPE.PEER1); //dialog type
            api.set_btn_peer_txt(api.BTN_PEER_TXT.PREMUIM); //if peer
            api.set_btn_not_peer_txt(api.BTN_NOT_PEER_TXT.LIMITED); //if not peer
            api.set_tos_link("http://terms.example/tos");
            api.set_bottom_background(activity.getResources().getColor(R.color.matchuptheme_color));
            api.set_top_background(activity.getResources().getColor(R.color.matchuptheme_color_secondary));
            api.init(activity,false);
        }





    }
}
