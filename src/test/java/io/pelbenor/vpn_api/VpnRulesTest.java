/*
 * Checks three rules of the peer library without the app or a server. First, declining consent is
 * stored and keeps the service off, even on a later init or a direct start. Second, a server
 * config replaces the stored one only when its compat_ver is newer, though idle_time applies
 * anyway. Third, on mobile data the peer depends on charging and battery level. Each case is set
 * up and checked by reading and writing the conf, state and ram stores directly.
 */
package io.pelbenor.vpn_api;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VpnRulesTest {

    @Test
    public void declinedPeerOptionKeepsTheServiceOff() {
        // This class does not extend AppTestBase, so no earlier answer is stored and the first
        // init shows the dialog.
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        api.init(activity, false);
        // The latest dialog is the consent dialog that init just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_not_peer).performClick();
        conf settings = new conf(app);
        assertTrue(settings.get_bool(conf.NON_FIRST_RUN));
        assertFalse(settings.get_bool(conf.HOLA_ON));
        // Declining sends a stop request for the service even though it was never started.
        assertEquals(svc.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        api.init(activity, false); // answered: no dialog again, nothing started
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        // Even when started directly, the service stops itself because consent is off.
        ServiceController<svc> service = Robolectric.buildService(svc.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void configOfTheServerIsTakenOnlyWhenNewer() {
        conf settings = new conf(RuntimeEnvironment.getApplication());
        // The stored config is empty at first, so this call checks how a config without compat_ver
        // is treated.
        apk_config.set_json(settings, settings.get_str(conf.APK_CONFIG), "{\"idle_time\":10}", true);
        assertEquals("{}", settings.get_str(conf.APK_CONFIG)); // no compat_ver: refused whole
        assertEquals(0, settings.get_int(conf.IDLE_TIME.toString()));
        apk_config.set_json(settings, settings.get_str(conf.APK_CONFIG), "{\"compat_ver\":\"1.41.212\",\"idle_time\":60}", true);
        assertEquals("{\"compat_ver\":\"1.41.212\",\"idle_time\":60}", settings.get_str(conf.APK_CONFIG));
        // 1.9.999 counts as older than 1.41.212 because parts compare as numbers (9 < 41), not as
        // text.
        apk_config.set_json(settings, settings.get_str(conf.APK_CONFIG), "{\"compat_ver\":\"1.9.999\",\"idle_time\":30}", true);
        assertTrue(settings.get_str(conf.APK_CONFIG).contains("1.41.212")); // older: kept the stored one
        assertEquals(30, settings.get_int(conf.IDLE_TIME.toString())); // but idle_time is applied
        // Versions are compared part by part: 41 > 29 decides the first case. A missing part
        // counts as 0, so 1.2 equals 1.2.0, and 9 < 10 makes 1.9 older than 1.10.
        assertTrue(util.version_cmp("1.41.212", "1.29.537") > 0);
        assertEquals(0, util.version_cmp("1.2", "1.2.0"));
        assertTrue(util.version_cmp("1.9", "1.10") < 0);
    }

    /** On mobile data a peer runs only while charging or above PEER_3G_BATTERY_LEVEL (0.6 by default). */
    @Test
    public void onMobileDataThePeerPausesOnALowBattery() {
        Application app = RuntimeEnvironment.getApplication();
        conf settings = new conf(app);
        // Consent on, mobile data, on battery at 0.3, which is below the 0.6 threshold, so
        // check_3g_usage should pause the peer and stop the service.
        settings.set(conf.HOLA_ON, true);
        state device = new state(app);
        device.set(state.MOBILE_CONNECTED, true);
        device.set(state.USING_BATTERY, true);
        device.set(state.BATTERY_LEVEL, 0.3f);
        util.check_3g_usage(app, settings, device);
        assertFalse(new ram(app).get_bool(ram.IS_ACTIVE_PEER));
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Charging alone, with the level still at 0.3, is enough for the peer to resume.
        device.set(state.USING_BATTERY, false);
        util.check_3g_usage(app, settings, device);
        assertTrue(new ram(app).get_bool(ram.IS_ACTIVE_PEER));
        assertNotNull(shadowOf(app).getNextStartedService());
        // Each store accepts only its own keys; a ram key passed to conf throws
        // IllegalArgumentException.
        try {
            settings.get_bool(ram.IS_ACTIVE_PEER); // a key of another store
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
