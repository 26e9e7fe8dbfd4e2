/*
 * Reacts to system broadcasts by updating the stored conf and runtime state and by starting or
 * stopping the service. onReceive initialises util, passes the intent to do_action unless the
 * debug layout is active, and always uninitialises util in a finally block. do_action picks a
 * branch by action string. Shutdown stops the service. Boot resets the usage counters and starts
 * the service, and so does a replace of this package or a change of the media work directory.
 * Power, screen, connectivity, call and battery events set flags in state, and connectivity and
 * battery events also rerun the 3G usage check.
 */
package io.pelbenor.vpn_api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

public class bcast_recv extends BroadcastReceiver
{
    private static int zerr(int level, String msg){ return util._zerr("bcast_recv", level, msg); }
    /**
     * Returns -1 when a package-replaced broadcast is for another package, the zerr result for an
     * unknown action, and 0 otherwise. onReceive ignores this value. A new conf and a new state
     * are built for each broadcast.
     */
    private int do_action(Context context, Intent intent)
    {
        conf conf = new conf(context);
        ram ram = new ram(context);
        state state = new state(context);
        String action = intent.getAction();
        String data = intent.getDataString();
        // don't log BATTERY_CHANGED actions
        if (!Intent.ACTION_BATTERY_CHANGED.equals(action))
            zerr(5, "action "+action+(data==null?"":" "+data));
        if (action.equals(Intent.ACTION_SHUTDOWN))
            svc.stop(context);
        else if (action.equals(Intent.ACTION_BOOT_COMPLETED))
        {
            // clear counters & start service
            conf.set(conf.LAST_USAGE_TS, -1L);
            conf.set(conf.LAST_USAGE_BYTES, 0L);
            conf.set(conf.SINCE_BOOT_3G_BYTES, 0L);
            svc.start(context);
        }
        else if (action.equals(Intent.ACTION_PACKAGE_REPLACED))
        {
            if (data==null)
                return -1;
            // The data string has the form package:<name>, so only a replace of this app's own
            // package gets past this check and starts the service.
            if (!data.equals("package:"+context.getPackageName()))
                return -1;
            svc.start(context);
        }
        else if (
            action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
            || action.equals(Intent.ACTION_MEDIA_EJECT)
            || action.equals(Intent.ACTION_MEDIA_MOUNTED)
        )
        {
            String old_workdir = "file://"+conf.get_str(conf.WORKDIR);
            String curr_workdir = util.get_workdir(context);
            if (curr_workdir==null)
                return 0;
            if (curr_workdir.equals(old_workdir))
                return 0;
            util.util_reinit_workdir(context, curr_workdir);
            svc.start(context);
        }
        else if (action.equals(Intent.ACTION_POWER_CONNECTED))
            state.set(state.USING_BATTERY, false);
        else if (action.equals(Intent.ACTION_POWER_DISCONNECTED))
            state.set(state.USING_BATTERY, true);
        else if (action.equals(Intent.ACTION_SCREEN_OFF))
            state.set(state.SCREEN_ON, false);
        else if (action.equals(Intent.ACTION_SCREEN_ON))
            state.set(state.SCREEN_ON, true);
        else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            ConnectivityManager cmgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ninfo = cmgr.getActiveNetworkInfo();
            // With no active network ninfo is null and both flags become false. A network of any
            // other type also clears both flags.
            state.set(state.WIFI_CONNECTED, ninfo!=null &&
                ninfo.getType()==ConnectivityManager.TYPE_WIFI);
            state.set(state.MOBILE_CONNECTED, ninfo!=null &&
                ninfo.getType()==ConnectivityManager.TYPE_MOBILE);
            util.log_3g_usage(context);
            util.check_3g_usage(context, conf, state);
        }
        else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        {
            TelephonyManager tmgr =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only CALL_STATE_OFFHOOK counts as being on a call, so ringing and idle both store
            // false.
            state.set(state.ON_CALL, tmgr.getCallState()==TelephonyManager.CALL_STATE_OFFHOOK);
        }
        else if (action.equals(Intent.ACTION_BATTERY_CHANGED))
        {
            // The level is stored as a fraction: EXTRA_LEVEL 45 with EXTRA_SCALE 100 stores 0.45.
            // If either extra is missing, -1 is stored.
            float level = -1;
            int i_level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (i_level > -1 && scale > -1)
                level = ((float)i_level)/((float)scale);
            state.set(state.BATTERY_LEVEL, level);
            util.check_3g_usage(context, conf, state);
        }
        else
            return zerr(3, "unsupported action "+action);
        return 0;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // util_uninit runs in finally, so it pairs with util_init even when the debug layout
        // returns early or do_action throws.
        try {
            util.util_init(context);
            zerr(7, "started");
            if (util.is_debug_layout())
                return;
            do_action(context, intent);
        } finally {
            zerr(7, "shutdown");
            util.util_uninit();
        }
    }
}
