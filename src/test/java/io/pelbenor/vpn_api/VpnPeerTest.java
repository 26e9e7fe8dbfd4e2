/*
 * Drives the peer option end to end under Robolectric. The consent dialog is found and its peer
 * button clicked, then the recorded start intent is used to create and start the service by hand.
 * The test then polls the stores ram, conf and state that the service and library write, to check
 * service state, the session and config from the server, and device state taken from broadcasts.
 * initAsHolaHelper must run after the activity is set up and before consentDialog is searched, and
 * the service must be destroyed to reach the stopped state.
 */
package io.pelbenor.vpn_api;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.Button;

import net.wellevo.matchup.AppTestBase;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.stubserver.VpnConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The peer option from an activity's start: the consent dialog, the consent, the peer service started
 * (its login to the config server, the native service run through be and its state messages, the
 * device state from broadcasts) and stopped. The stand-in native service is in stubs/native.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnPeerTest extends AppTestBase {

    /** HolaHelper.Init (each activity's create) runs the library only where os.arch contains "arm" or "aarch64"; else its
     *  calls are made here. */
    static void initAsHolaHelper(MainActivity activity) {
        // A desktop JVM reports an os.arch such as "amd64" or "x86_64", which fails both checks,
        // so the setup runs here.
        if (!System.getProperty("os.arch").contains("arm") && !System.getProperty("os.arch").contains("aarch64")) {
            api.set_dialog_type(api.DIALOG_TYPE.PEER1);
            api.set_btn_peer_txt(api.BTN_PEER_TXT.PREMUIM);
            api.set_btn_not_peer_txt(api.BTN_NOT_PEER_TXT.LIMITED);
            api.set_tos_link("http://terms.example/tos");
            api.set_bottom_background(activity.getResources().getColor(net.wellevo.matchup.common.R.color.matchuptheme_color));
            api.set_top_background(activity.getResources().getColor(net.wellevo.matchup.common.R.color.matchuptheme_color_secondary));
            // The set_ calls above come before init, so any dialog init shows already has the
            // chosen texts and colours.
            api.init(activity, false);
        }
    }

    /**
     * Finds the consent dialog among every dialog shown so far by its peer button, skipping closed
     * ones. Returns null when none is showing.
     */
    static Dialog consentDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.btn_peer) != null)
                return dialog;
        return null;
    }

    /**
     * Drains the queue of started-service intents, so any other intent taken from it is gone for
     * later checks. Returns the first intent aimed at svc, or null once the queue is empty.
     */
    static Intent startedPeerService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (svc.class.getName().equals(intent.getComponent().getClassName()))
                return intent;
        return null;
    }

    /**
     * Polls the service state in ram for up to 10 s of real time while the main looper runs.
     * Returns false on timeout.
     */
    static boolean awaitState(final ram mem, final String state) {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return state.equals(mem.get_str(ram.SVC_STATE));
            }
        }, 10000);
    }

    @Test
    public void consentStartsThePeerService() throws Exception {
        // The server comes up first so the service's login has something to answer it once the
        // service starts.
        startServer();
        // The directory is resolved to an absolute path from the current working directory and set
        // before the service exists.
        System.setProperty("vpn_api.libdir", new File("stubs/native").getAbsolutePath());
        // Clears the conf preferences, which removes the answered flags that AppTestBase's @Before
        // wrote there. init therefore treats this as a first run and shows the dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("conf", Context.MODE_PRIVATE).edit().clear().commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        initAsHolaHelper(activity);
        Dialog dialog = consentDialog();
        // The label comes from BTN_PEER_TXT.PREMUIM, set in initAsHolaHelper.
        assertEquals("Premium", ((Button) dialog.findViewById(R.id.btn_peer)).getText().toString());
        dialog.findViewById(R.id.btn_peer).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new conf(activity).get_bool(conf.HOLA_ON));

        // Robolectric only records the start request, so the recorded intent builds the service
        // here and starts it with flags 0 and startId 1.
        ServiceController<svc> service = Robolectric.buildService(svc.class, startedPeerService()).create().startCommand(0, 1);
        final ram mem = new ram(activity);
        // Polling rather than asserting once, because a single read could come before the service
        // has finished starting.
        assertTrue(awaitState(mem, ram.svc_state.STARTED));
        assertTrue(mem.get_bool(ram.SVC_UP));
        final conf settings = new conf(activity);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A session key that is null at first makes isEmpty throw. waitFor counts that as
                // not yet, so the wait continues until both the key and a config with compat_ver
                // are stored.
                return !settings.get_str(conf.SESSION_KEY_JAVA).isEmpty() && settings.get_str(conf.APK_CONFIG).contains("compat_ver");
            }
        }, 10000));
        // The server derives the session from the device's UUID, so an equal key shows it answered
        // this device's login.
        assertEquals(VpnConfig.session(settings.get_str(conf.UUID)), settings.get_str(conf.SESSION_KEY_JAVA));

        // Screen off and a level of 45 on a scale of 100 should become SCREEN_ON false and
        // BATTERY_LEVEL 45 / 100 = 0.45.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Gives the receivers 200 ms of real time with the looper running, so the broadcasts are
        // recorded.
        idleFor(200);
        state device = new state(activity);
        // The defaults true and -1 make any value that was never written fail both assertions.
        assertFalse(device.get_bool(state.SCREEN_ON, true));
        assertEquals(0.45f, device.get_float(state.BATTERY_LEVEL, -1f), 0.001f);

        // Destroying the service must move the shared state to STOPPED and clear SVC_UP.
        service.destroy();
        assertTrue(awaitState(mem, ram.svc_state.STOPPED));
        assertFalse(mem.get_bool(ram.SVC_UP));
    }
}
