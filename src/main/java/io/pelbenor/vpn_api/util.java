/*
 * Gathers static helpers around a reference-counted singleton that holds a conf. The helpers that
 * need settings (perr_p_try and the is_debug checks) read s_util once without a lock and treat
 * null as not initialised. The process helpers scan /proc for command lines and signal processes
 * through an external kill run by sys_exec, whose output is collected by drain threads.
 * log_3g_usage builds up this app's mobile traffic in conf, and check_3g_usage compares that total
 * with the device's to pause or resume the peer.
 */
package io.pelbenor.vpn_api;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers of the library: logging and reports, folders, versions, query strings, running, killing
 * and waiting for the native service, mobile data accounting. util_init/util_uninit are counted:
 * the process-wide instance (its context and conf) lives while at least one user holds it.
 */
class util
{
    public enum killall_t { KILLED, NOT_FOUND, FAILED, UID_MISMATCH }

    /** The config server (host[:port]); a setting, by default the stub server on this machine (port "matchup.port"). */
    static final String PROP_CCGI_HOST = "vpn_api.ccgi_host";
    static final String PROP_SITE_HOST = "vpn_api.site_host";
    /** Overrides the folder holding the native service (normally the app's native library dir). */
    static final String PROP_LIBDIR = "vpn_api.libdir";

    private static util s_util;
    private static int s_refs;
    /**
     * Reports waiting to be written, capped at 100 entries and guarded by the list's own monitor.
     */
    private static final List<String> s_perr_pending = new ArrayList<String>();

    private final conf m_conf;

    private util(Context context)
    {
        m_conf = new conf(context);
        String workdir = get_workdir(context);
        // A workdir is stored only when none is stored yet and external storage is present, so
        // later inits keep the one already stored.
        if (m_conf.get_str(conf.WORKDIR).isEmpty() && workdir!=null)
            util_reinit_workdir(context, workdir);
    }

    public static synchronized void util_init(Context context)
    {
        // Only the first call, while the count is zero, builds the instance; later calls just
        // increment the count.
        if (s_refs++==0)
            s_util = new util(context);
    }

    public static synchronized void util_uninit()
    {
        // A call made while the count is already zero is ignored, so the count never goes
        // negative.
        if (s_refs>0 && --s_refs==0)
            s_util = null;
    }

    public static synchronized util util_get()
    {
        if (s_util==null)
            throw new IllegalStateException("util_init was not called");
        return s_util;
    }

    /** Records the apkid the service registers with ("" when it does not register one). */
    public void set_apkid(String apkid)
    {
        m_conf.set(conf.APKID, apkid);
    }

    /** Stores a new workdir (given as a file:// URI or a path) and creates its log folder. */
    public static void util_reinit_workdir(Context context, String workdir)
    {
        String path = path(workdir);
        new File(path, "log").mkdirs();
        new conf(context).set(conf.WORKDIR, path);
    }

    // logging: levels 0-3 are errors, 4-5 notices, above that debug; higher bits are flags
    public static int _zerr(String tag, int level, String msg)
    {
        // Only the low byte is the level; for example, 0x105 logs at level 5 as info.
        int l = level & 0xff;
        String s = tag+": "+msg;
        if (l<=3)
            Log.e("vpn_api", s);
        else if (l<=5)
            Log.i("vpn_api", s);
        else
            Log.d("vpn_api", s);
        return l<=3 ? -1 : 0;
    }

    /** A named report of an event or failure; kept until perr_p_try writes it out. */
    public static void perr(String name, String info)
    {
        _zerr("perr", 5, name+" "+info);
        synchronized (s_perr_pending)
        {
            // Once 100 reports are pending, new ones are dropped and the oldest are kept.
            if (s_perr_pending.size()<100)
                s_perr_pending.add(System.currentTimeMillis()+" "+name+" "+info);
        }
    }

    /** Appends the pending reports to log/perr.log in the workdir, if there is one. */
    public static void perr_p_try()
    {
        // A single read into a local, so the value checked for null is the same one used
        // afterwards.
        util u = s_util;
        String workdir = u==null ? "" : u.m_conf.get_str(conf.WORKDIR);
        if (workdir.isEmpty())
            return;
        synchronized (s_perr_pending)
        {
            try {
                // Opens the file in append mode; the list is cleared only after the write
                // succeeds, so after an IOException the reports stay queued for the next try.
                FileWriter w = new FileWriter(new File(new File(workdir, "log"), "perr.log"), true);
                for (String line : s_perr_pending)
                    w.write(line+"\n");
                w.close();
                s_perr_pending.clear();
            }
            catch (IOException e) { _zerr("perr", 3, "writing reports failed "+e); }
        }
    }

    public static boolean is_debug_layout() { util u = s_util; return u!=null && u.m_conf.get_bool(conf.IS_DEBUG_LAYOUT); }

    public static boolean is_debug_exe() { util u = s_util; return u!=null && u.m_conf.get_bool(conf.DBG_HOLA_SVC); }

    public static String ccgi_host() { return System.getProperty(PROP_CCGI_HOST, "127.0.0.1:"+System.getProperty("matchup.port", "8085")); }

    public static String ccgi_type() { return "/client_cgi"; }

    public static String site_prot() { return "http"; }

    public static String site_host() { return System.getProperty(PROP_SITE_HOST, ccgi_host()); }

    // folders
    public static String get_confdir(Context context) { return context.getFilesDir().getAbsolutePath(); }

    public static String get_dldir(Context context)
    {
        File dir = new File(context.getCacheDir(), "dl");
        // Creates the folder on every call, so callers always get an existing directory.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String get_libdir(Context context)
    {
        String dir = System.getProperty(PROP_LIBDIR);
        return dir!=null ? dir : context.getApplicationInfo().nativeLibraryDir;
    }

    /** The workdir on external storage as a file:// URI, or null while that storage is missing. */
    public static String get_workdir(Context context)
    {
        File dir = context.getExternalFilesDir(null);
        return dir==null ? null : "file://"+dir.getAbsolutePath();
    }

    private static String path(String file) { return file.startsWith("file://") ? file.substring(7) : file; }

    public static boolean file_exists(String file) { return new File(path(file)).exists(); }

    public static boolean file_move(String from, String to)
    {
        File src = new File(path(from)), dst = new File(path(to));
        if (!src.exists())
            return false;
        dst.getParentFile().mkdirs();
        return src.renameTo(dst);
    }

    // versions
    public static int sdk_version() { return Build.VERSION.SDK_INT; }

    public static String get_os_ver() { return Build.VERSION.RELEASE; }

    public static String get_device() { return Build.MANUFACTURER+" "+Build.MODEL; }

    /** The version of the installed service (confdir/version), else the library's own. */
    public static String get_current_ver(String confdir)
    {
        try {
            // Uses only the first line, trimmed; a missing file, a read error or a blank line
            // falls back to ZON_VERSION.
            BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(path(confdir), "version"))));
            String ver = r.readLine();
            r.close();
            if (ver!=null && !ver.trim().isEmpty())
                return ver.trim();
        }
        catch (IOException e) { }
        return config.ZON_VERSION;
    }

    /** Compares dotted versions part by part as numbers: "1.41.212" > "1.29.537"; missing parts are 0. */
    public static int version_cmp(String v1, String v2)
    {
        // For example, "1.10" against "1.9" compares 10 with 9 and returns 1, while "1.2" equals
        // "1.2.0".
        String[] a = v1.split("\\."), b = v2.split("\\.");
        for (int i = 0; i<Math.max(a.length, b.length); i++)
        {
            int x = i<a.length ? atoi(a[i]) : 0, y = i<b.length ? atoi(b[i]) : 0;
            if (x!=y)
                return x<y ? -1 : 1;
        }
        return 0;
    }

    /** The leading decimal number of s ("12ab" is 12), 0 when there is none. */
    public static int atoi(String s)
    {
        if (s==null)
            return 0;
        s = s.trim();
        // For example, "-5x" gives -5; "-", "" and "x12" make parseInt fail or find no digits,
        // giving 0.
        int i = s.startsWith("-") ? 1 : 0;
        while (i<s.length() && Character.isDigit(s.charAt(i)))
            i++;
        try { return Integer.parseInt(s.substring(0, i)); }
        catch (NumberFormatException e) { return 0; }
    }

    public static String str2query(String name, String value)
    {
        // A null value is encoded as empty; URLEncoder turns a space into '+'. UTF-8 is always
        // supported, so the catch is not reached.
        try { return name+"="+URLEncoder.encode(value==null ? "" : value, "UTF-8"); }
        catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }
    }

    /**
     * Based on nanoTime, so changes to the wall clock do not affect deadlines.
     */
    public static long time_monotonic_ms() { return System.nanoTime()/1000000; }

    /**
     * Runs prefix+cmd (split on blanks) with envs ("NAME=value" separated by blanks) added to the
     * environment. With wait it returns the exit code (after timeout_ms, if not negative, the
     * process is destroyed and -1 returned), else 0 once started; -1 if it cannot be started.
     * Output goes to out/err when given, else it is dropped.
     */
    public static int sys_exec(String prefix, String cmd, boolean wait, StringBuilder out,
        StringBuilder err, String envs, int timeout_ms)
    {
        // The command is split on whitespace with no quoting, so no single argument can contain a
        // space.
        ProcessBuilder pb = new ProcessBuilder(Arrays.asList((prefix+cmd).trim().split("\\s+")));
        // Entries with no '=', or with '=' first, are skipped; envs "" yields one empty entry,
        // which is skipped too. envs must not be null.
        for (String env : envs.trim().split("\\s+"))
        {
            int eq = env.indexOf('=');
            if (eq>0)
                pb.environment().put(env.substring(0, eq), env.substring(eq+1));
        }
        Process p;
        try { p = pb.start(); }
        catch (IOException e)
        {
            _zerr("util", 3, "exec failed: "+e);
            return -1;
        }
        // Output is drained even when not waiting, so the child does not block on a full pipe.
        Thread t_out = drain(p.getInputStream(), out), t_err = drain(p.getErrorStream(), err);
        if (!wait)
            return 0;
        try {
            // Polls every 20 ms; exitValue throws until the process ends, and the drain threads
            // are then joined so out and err are complete on return.
            long end = time_monotonic_ms()+timeout_ms;
            while (true)
            {
                try {
                    int res = p.exitValue();
                    t_out.join();
                    t_err.join();
                    return res;
                }
                catch (IllegalThreadStateException e) { }
                // A negative timeout means wait with no limit.
                if (timeout_ms>=0 && time_monotonic_ms()>=end)
                {
                    p.destroy();
                    return -1;
                }
                Thread.sleep(20);
            }
        }
        catch (InterruptedException e)
        {
            p.destroy();
            return -1;
        }
    }

    private static Thread drain(final InputStream in, final StringBuilder to)
    {
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                byte[] buf = new byte[4096];
                int n;
                try {
                    while ((n = in.read(buf))!=-1)
                        if (to!=null)
                            synchronized (to) { to.append(new String(buf, 0, n)); }
                    in.close();
                }
                catch (IOException e) { }
            }
        });
        t.start();
        return t;
    }

    // processes, found through /proc by a command line argument equal to exe
    private static List<String> find_procs(String exe, List<String> other_uid)
    {
        List<String> pids = new ArrayList<String>();
        // The real uid of this process, read from /proc/self/status.
        String my_uid = proc_uid("self");
        File[] dirs = new File("/proc").listFiles();
        if (dirs==null)
            return pids;
        for (File dir : dirs)
        {
            String pid = dir.getName();
            if (!pid.matches("\\d+"))
                continue;
            byte[] cmdline = read_file(new File(dir, "cmdline"));
            // cmdline holds NUL-separated arguments, and one argument must equal exe exactly; a
            // longer path that merely contains exe does not match.
            if (cmdline==null || !Arrays.asList(new String(cmdline).split("\0")).contains(exe))
                continue;
            // When this process's uid cannot be read, every match is treated as belonging to this
            // user.
            if (my_uid==null || my_uid.equals(proc_uid(pid)))
                pids.add(pid);
            else if (other_uid!=null)
                other_uid.add(pid);
        }
        return pids;
    }

    private static String proc_uid(String pid)
    {
        byte[] status = read_file(new File("/proc/"+pid+"/status"));
        if (status==null)
            return null;
        for (String line : new String(status).split("\n"))
            if (line.startsWith("Uid:"))
                return line.substring(4).trim().split("\\s+")[0];
        return null;
    }

    private static byte[] read_file(File file)
    {
        try {
            FileInputStream in = new FileInputStream(file);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf))!=-1)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch (IOException e) { return null; }
    }

    /** Sends signal sig to every process of this user running exe. */
    public static killall_t killall(String exe, int sig)
    {
        List<String> other_uid = new ArrayList<String>();
        List<String> pids = find_procs(exe, other_uid);
        // NOT_FOUND when nothing runs exe; UID_MISMATCH when only other users' processes do.
        if (pids.isEmpty())
            return other_uid.isEmpty() ? killall_t.NOT_FOUND : killall_t.UID_MISMATCH;
        // One kill command for all matches, such as "kill -9 123 456", with 5 seconds to finish; a
        // nonzero exit or a timeout gives FAILED.
        String cmd = "kill -"+sig;
        for (String pid : pids)
            cmd += " "+pid;
        int res = sys_exec("", cmd, true, null, null, "", 5000);
        return res==0 ? killall_t.KILLED : killall_t.FAILED;
    }

    /** Waits until no process of this user runs exe, at most ms; returns the ms waited. */
    public static int proc_waitfor(String exe, int ms)
    {
        long start = time_monotonic_ms();
        while (true)
        {
            int waited = (int)(time_monotonic_ms()-start);
            // Polls every 50 ms; the result never exceeds ms, and an interrupt returns ms.
            if (find_procs(exe, null).isEmpty() || waited>=ms)
                return Math.min(waited, ms);
            try { Thread.sleep(50); }
            catch (InterruptedException e) { return ms; }
        }
    }

    // mobile data accounting

    /**
     * Adds this app's traffic since the previous call to SINCE_BOOT_3G_BYTES if the device was on
     * mobile data then, and records the current counters and connection for the next call.
     */
    public static void log_3g_usage(Context context)
    {
        conf conf = new conf(context);
        int uid = android.os.Process.myUid();
        long bytes = TrafficStats.getUidRxBytes(uid)+TrafficStats.getUidTxBytes(uid);
        if (bytes<0)
            return;
        long last = conf.get_long(conf.LAST_USAGE_BYTES);
        // Counts an interval only when the previous sample exists and was taken on mobile data. If
        // the counters went down (bytes < last), the interval is skipped. For example, last 1000
        // and bytes 1500 add 500.
        if (conf.get_bool(conf.LAST_ON_3G) && conf.get_long(conf.LAST_USAGE_TS)>0 && bytes>=last)
            conf.set(conf.SINCE_BOOT_3G_BYTES, conf.get_long(conf.SINCE_BOOT_3G_BYTES)+bytes-last);
        conf.set(conf.LAST_USAGE_BYTES, bytes);
        conf.set(conf.LAST_USAGE_TS, System.currentTimeMillis());
        // The connection at this sample decides whether the traffic until the next call is
        // counted.
        conf.set(conf.LAST_ON_3G, new state(context).get_bool(state.MOBILE_CONNECTED, false));
    }

    /**
     * On mobile data the peer may run only while the battery is charging or above
     * PEER_3G_BATTERY_LEVEL and this app's mobile traffic stays within PEER_3G_USAGE_PER of the
     * device's. The outcome is kept in ram.IS_ACTIVE_PEER; when it changes and the user agreed to
     * be a peer, the service is started or stopped.
     */
    public static void check_3g_usage(Context context, conf conf, state state)
    {
        boolean allowed = true;
        if (state.get_bool(state.MOBILE_CONNECTED, false))
        {
            float level = state.get_float(state.BATTERY_LEVEL, -1f);
            boolean charging = !state.get_bool(state.USING_BATTERY, true);
            // For example, level 0.5 while not charging, against the default threshold of 0.6,
            // pauses the peer. An unknown level of -1 never pauses it.
            if (!charging && level>=0 && level<conf.get_float(conf.PEER_3G_BATTERY_LEVEL, 0.6f))
                allowed = false;
            long total = TrafficStats.getMobileRxBytes()+TrafficStats.getMobileTxBytes();
            // For example, 100 MB of device mobile traffic at the default 0.05 pauses the peer
            // once this app has used more than 5 MB.
            if (total>0 && conf.get_long(conf.SINCE_BOOT_3G_BYTES)>total*conf.get_float(conf.PEER_3G_USAGE_PER, 0.05f))
                allowed = false;
        }
        ram ram = new ram(context);
        // Acts only when the key is missing or the outcome changed, so repeated calls with the
        // same result do nothing.
        if (ram.exist(ram.IS_ACTIVE_PEER.toString()) && ram.get_bool(ram.IS_ACTIVE_PEER)==allowed)
            return;
        ram.set(ram.IS_ACTIVE_PEER, allowed);
        _zerr("util", 5, "peer "+(allowed ? "allowed" : "paused")+" on this connection");
        // Without consent, the outcome is still stored, but the service is neither started nor
        // stopped.
        if (!conf.get_bool(conf.HOLA_ON))
            return;
        if (allowed)
            svc.start(context);
        else
            svc.stop(context);
    }
}
