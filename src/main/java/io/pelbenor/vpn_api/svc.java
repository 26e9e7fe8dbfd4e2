/*
 * Runs the service lifecycle. onCreate sets up the util reference, ram, the be listener and the
 * broadcast receiver. Each onStartCommand checks consent, makes sure a login exists and starts be
 * at most once per run. The main-looper handler turns be's state messages into ram values.
 * onDestroy unregisters the receiver and hands be's shutdown and util_uninit to a new thread.
 */
package io.pelbenor.vpn_api;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;

/**
 * The peer service: runs the native service through be while the user has agreed to be a peer
 * (conf.HOLA_ON), logs in to the config server when there is no session yet, and mirrors be's
 * state messages into ram (SVC_STATE, SVC_UP). While it runs, bcast_recv also gets the device
 * broadcasts that only reach registered receivers, keeping state up to date. Must be declared in
 * the app's manifest.
 */
public class svc extends Service
{
    private be m_be;
    private ram m_ram;
    /**
     * Set before async_start and cleared only when be reports STATE_STOPPED, so repeated start
     * requests do not start be twice.
     */
    private boolean m_running;
    private final bcast_recv m_recv = new bcast_recv();

    /**
     * Every call reaches onStartCommand, even while the service is already running.
     */
    static void start(Context context) { context.startService(new Intent(context, svc.class)); }

    static void stop(Context context) { context.stopService(new Intent(context, svc.class)); }

    private static int zerr(int level, String msg) { return util._zerr("svc", level, msg); }

    /**
     * The handler runs on the main looper, as do the service callbacks, so m_running is read and
     * written on a single thread.
     */
    private final Messenger m_state_listener = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg)
        {
            // Messages other than state messages are ignored.
            if (msg.what!=be.MSG_STATE)
                return;
            String s;
            switch (msg.arg1)
            {
            case be.STATE_STARTING: s = ram.svc_state.STARTING; break;
            case be.STATE_STARTED: s = ram.svc_state.STARTED; break;
            case be.STATE_STOPPING: s = ram.svc_state.STOPPING; break;
            case be.STATE_STOPPED:
                // 0 and 102 are the service's normal exit codes
                s = msg.arg2==0 || msg.arg2==102 ? ram.svc_state.STOPPED : ram.svc_state.IDLE_ERR;
                // Lets the next onStartCommand start be again after it has exited.
                m_running = false;
                break;
            // Unknown state values leave ram unchanged.
            default: return;
            }
            zerr(5, "state "+s+(msg.arg1==be.STATE_STOPPED ? " exit code "+msg.arg2 : ""));
            m_ram.set(ram.SVC_STATE, s);
            // SVC_UP is true only while STARTED; STARTING, STOPPING and STOPPED all store false.
            m_ram.set(ram.SVC_UP, msg.arg1==be.STATE_STARTED);
        }
    });

    @Override
    public void onCreate()
    {
        super.onCreate();
        util.util_init(this);
        m_ram = new ram(this);
        // Each time the service is created, the state shown in ram starts over at IDLE until be
        // reports.
        m_ram.set(ram.SVC_STATE, ram.svc_state.IDLE);
        m_be = new be(this);
        m_be.register_listener(m_state_listener);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{ Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
            Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, ConnectivityManager.CONNECTIVITY_ACTION,
            Intent.ACTION_BATTERY_CHANGED, TelephonyManager.ACTION_PHONE_STATE_CHANGED })
            filter.addAction(action);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so its last value is delivered as soon as
        // the receiver is registered.
        registerReceiver(m_recv, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start_id)
    {
        conf conf = new conf(this);
        // Without consent, the service stops itself, and START_NOT_STICKY keeps the system from
        // recreating it.
        if (!conf.get_bool(conf.HOLA_ON))
        {
            zerr(5, "not started: the user is not a peer");
            stopSelf();
            return START_NOT_STICKY;
        }
        auth auth = io.pelbenor.vpn_api.auth.get_instance(this);
        if (!auth.is_login())
            auth.login(null, true);
        if (!m_running)
        {
            m_running = true;
            // the first run after install (conf.INSTALL, set on first use) installs the service
            m_be.async_start(conf.get_bool(conf.INSTALL));
            // Cleared after the first start attempt whatever its outcome, so later starts pass
            // false.
            conf.set(conf.INSTALL, false);
        }
        // START_STICKY lets the system recreate the service after killing it. This method then
        // runs again with a null intent, which it does not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(m_recv);
        // The thread keeps its own reference to be for its shutdown work.
        final be be = m_be;
        // stopping can wait some seconds for the native service to exit: not on the main thread
        new Thread(new Runnable() {
            public void run()
            {
                be.quit();
                be.unregister_listener(m_state_listener);
                // Balances the util_init of onCreate, and runs only after be has quit.
                util.util_uninit();
            }
        }).start();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
