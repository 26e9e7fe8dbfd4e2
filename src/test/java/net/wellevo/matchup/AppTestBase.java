/*
 * Shared base for app tests under Robolectric, with setup and timing helpers. Before each test it
 * marks the peer question as answered in the conf preferences. startServer picks a free port once
 * and starts the stub server, and register and post talk to it over HTTP. signedInBefore and
 * setDeviceLocation prepare device state. waitFor, serialWorkDone, run and idleFor idle the main
 * looper so posted work runs while background threads go on in real time.
 */
package net.wellevo.matchup;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.stubserver.StubServer;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stub server started in-process on a free port (the app reads the port from
 * "matchup.port"), the device's location fed to Robolectric's LocationManager, and waiting for the app's
 * background work while the main looper runs.
 */
public abstract class AppTestBase {

    /** Where the launcher and the tests put the device: the stub server's seeded users stand near it. */
    public static final double LATITUDE = 32.0853;
    public static final double LONGITUDE = 34.7818;

    /** The device's user answered the peer question earlier (declined), so where HolaHelper runs the library (os.arch with
     *  "arm" or "aarch64") its consent dialog does not open over the screens; VpnPeerTest asks it anew. */
    @Before
    public void peerQuestionAnswered() {
        // commit, unlike apply, writes before returning, so the values are stored before the test
        // builds any activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("conf", Context.MODE_PRIVATE).edit()
                .putBoolean("inited", true).putBoolean("not_first_run", true).commit();
    }

    public static StubServer startServer() throws IOException {
        // A port is chosen only once per JVM. A running server, or a port set by an earlier call
        // or on the command line, is reused.
        if (StubServer.get() == null && System.getProperty("matchup.port") == null) {
            // Port 0 makes the system pick a free port. The socket is closed at once so the stub
            // server can bind that port.
            ServerSocket socket = new ServerSocket(0);
            System.setProperty("matchup.port", String.valueOf(socket.getLocalPort()));
            socket.close();
        }
        return StubServer.start();
    }

    /** A POST of the JSON (null as empty) to the stub server's path as "email:password"; returns the body, throws on an error status. */
    public static String post(String path, String credentials, String json) throws IOException {
        // Always targets loopback at the running server's port. Before startServer, get() can
        // return null and this line throws.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.get().getPort() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("Authorization", "Basic " + credentials);
        OutputStream os = c.getOutputStream();
        os.write((json == null ? "" : json).getBytes("UTF-8"));
        os.close();
        int code = c.getResponseCode();
        // For error statuses the body is in the error stream, because getInputStream throws for
        // codes of 400 and above.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String body = "";
        if (in != null) {
            // The \A delimiter makes the whole stream one token. An empty body gives no token,
            // hence the hasNext check.
            Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
            body = s.hasNext() ? s.next() : "";
        }
        if (code >= 400)
            throw new IllegalStateException(path + ": " + code + " " + body);
        return body;
    }

    /** An account with a profile on the stub server; returns its user id. */
    public static String register(String email, String password, String nickname) throws Exception {
        // The account is added on the server first. The Create call, made with its Basic
        // credentials, then gives it a profile with the nickname.
        String userId = startServer().addAccount(email, password);
        post("api/Account/Create", email + ":" + password, "{\"Nickname\":\"" + nickname + "\"}");
        return userId;
    }

    /** What a sign-in left on the device: provider, token and credentials, and the user id once it had a profile. */
    public static void signedInBefore(String email, String password, String userId) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("UserInfo", 0).edit().putString("LoginProvider", "Matchup").putString("AuthScheme", "Basic")
                .putString("AccessToken", email + ":" + password).putString("MatchupUsername", email)
                .putString("MatchupPassword", password).commit();
        // A null userId means signed in without a profile, and any id already stored is left as it
        // was.
        if (userId != null)
            app.getSharedPreferences(ServiceProvider.class.getName(), 0).edit().putString("userId", userId).commit();
    }

    /** Gives the device a last known GPS position there and a coarser network one a little north; the user has granted
     *  location access. */
    public static void setDeviceLocation(double latitude, double longitude) {
        // Permissions are granted first, so the app's permission checks pass before it asks for a
        // position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadow.setProviderEnabled(provider, true);
            Location location = new Location(provider);
            boolean gps = provider.equals(LocationManager.GPS_PROVIDER);
            // The network fix is 0.01° of latitude north, about 1.1 km, and less precise: 1500 m
            // against GPS's 10 m.
            location.setLatitude(gps ? latitude : latitude + 0.01);
            location.setLongitude(longitude);
            location.setAccuracy(gps ? 10 : 1500);
            // Both the wall-clock and the elapsed-realtime stamps are set to now, so the fixes
            // count as fresh to code that checks either one.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadow.simulateLocation(location);
        }
    }

    /** Runs the main looper (its clock going on with the time, so posted delays run) and lets background work go on
     *  until the condition holds; false on timeout. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) {
        // The timeout is real time. Each round idles 50 ms of looper time and sleeps 50 ms, so the
        // condition is checked about every 100 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                // Any exception from the condition counts as not yet true. An example is the
                // NullPointerException from calling isEmpty on a string that is not stored yet.
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
            } catch (Exception e) {
                // not there yet
            }
            // The deadline is checked after the condition, so a condition that holds at the
            // deadline still returns true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Runs the app until its serial background work (pause and resume, the services' restart for a signed-in user,
     * and each push registration, which holds it for 10 s) has been idle for two seconds.
     */
    public static void serialWorkDone() {
        // After 60 s of real time this gives up with an AssertionError instead of waiting forever.
        long end = System.currentTimeMillis() + 60000;
        // quiet counts the rounds in a row in which the marker task ran within 500 ms. Four such
        // rounds, about 2 s, end the wait, and a marker still pending sets the count back to 0.
        for (int quiet = 0; quiet < 4; ) {
            final CountDownLatch done = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one at a time and in order, so the marker runs only after
            // everything queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            idleFor(500);
            quiet = done.getCount() == 0 ? quiet + 1 : 0;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the app's serial background work did not end");
        }
    }

    /** Runs the main looper for the given time, the device clock going along with it, while background work goes on. */
    public static void run(long ms) {
        // Each step is 50 ms of looper time with a 15 ms real sleep. So 1000 ms moves the app
        // clock 1 s in about 0.3 s of real time plus the work done, and background threads get
        // less real time than the app clock shows.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the main looper while background work goes on, for the given time of this machine's clock. */
    public static void idleFor(long ms) {
        // Unlike run, this is bounded by real time. Looper time moves 20 ms per 20 ms sleep, so
        // both clocks stay roughly together.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
