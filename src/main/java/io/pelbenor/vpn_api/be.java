/*
 * Runs the native service executable on a worker thread and reports its lifecycle to registered
 * Messenger listeners. Each worker posts starting, started and stopping messages to a monitor
 * Handler on its own HandlerThread. The monitor maps these messages to STATE_* values, wakes
 * threads waiting on the worker's lock and sends MSG_STATE to every listener. Stop requests send
 * signals to the process from a separate thread. After stopping, the monitor joins the worker,
 * reports STATE_STOPPED with the exit code and starts any pending worker, which is how a restart
 * happens. start and stop block in wait_until until the wanted state arrives.
 */
package io.pelbenor.vpn_api;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

final class be
{
    /**
     * States follow the order of a worker's life. start and stop pass the raw values 2 and 4 to
     * wait_until, which are STARTED and STOPPED.
     */
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_STARTED = 2;
    public static final int STATE_STOPPING = 3;
    public static final int STATE_STOPPED = 4;

    /**
     * The new state goes in arg1 and the exit code in arg2. The exit code is 0 for every state
     * except STATE_STOPPED.
     */
    public static final int MSG_STATE = 1;

    private final monitor m_mon;
    private final HandlerThread m_mon_thread;
    /**
     * m_worker is the current worker or null. m_pending_worker is started by the monitor once the
     * current worker has stopped.
     */
    private worker m_worker;
    private worker m_pending_worker;
    private final List m_listeners = new ArrayList();
    private final String m_confdir;
    private final String m_libdir;
    private final String m_dldir;
    private final String m_apkid;
    private final Context m_app_context;
    /**
     * Static, so it is shared by all instances. It holds the monotonic start time of the last run,
     * which the next run reports.
     */
    public static long m_last_sys_exec_time;

    public be(Context context)
    {
        m_app_context = context.getApplicationContext();
        m_confdir = util.get_confdir(m_app_context);
        m_libdir = util.get_libdir(m_app_context);
        m_dldir = util.get_dldir(m_app_context);
        m_apkid = m_app_context.getPackageName();
        // The monitor has its own thread, so lifecycle messages are still handled while callers
        // block in wait_until.
        m_mon_thread = new HandlerThread("be_mon", Process.THREAD_PRIORITY_FOREGROUND);
        m_mon_thread.start();
        m_mon = new monitor(m_mon_thread.getLooper());
    }

    /**
     * The worker is stopped while the monitor thread is still alive to deliver STATE_STOPPED. Only
     * then is the monitor thread quit and joined. An interrupt during the join is ignored.
     */
    public void quit()
    {
        stop();
        m_mon_thread.quit();
        try {
            m_mon_thread.join();
        }
        catch(InterruptedException e){}
    }

    public void register_listener(Messenger callback)
    {
        synchronized(m_listeners)
        {
            m_listeners.add(callback);
        }
    }

    public void unregister_listener(Messenger callback)
    {
        synchronized(m_listeners)
        {
            m_listeners.remove(callback);
        }
    }

    /**
     * Each listener is sent its own copy from Message.obtain, because a Message object is consumed
     * when it is sent. A RemoteException is ignored, and that listener stays registered.
     */
    private void send_to_all(Message msg)
    {
        synchronized(m_listeners)
        {
            for (Object listener: m_listeners)
            {
                Messenger m = (Messenger) listener;
                try {
                    m.send(Message.obtain(msg));
                }
                catch(RemoteException e){}
            }
        }
    }

    private int zerr(int level, String msg){ return util._zerr("be", level, msg); }

    /**
     * Blocks until the current worker reports the given state. Wakeups with another state or an
     * interrupt keep it waiting. It returns at once if there is no worker or if the worker is
     * already in that state.
     */
    public void wait_until(int state)
    {
        worker worker = m_worker;
        if (worker==null)
            return;
        // The starting value only has to differ from state; the current state is checked under the
        // lock before each wait.
        int res = -state;
        do {
            synchronized(worker.m_state_sync)
            {
                try {
                    // The check and the wait happen under the same lock that set_state notifies
                    // on, so a state change between them cannot be missed.
                    if (worker.m_state!=state)
                        worker.m_state_sync.wait();
                    res = worker.m_state;
                }
                catch(InterruptedException e){}
            }
        } while(res!=state);
    }

    /**
     * Replaces m_worker and starts the new thread. start then blocks until that worker reports
     * STATE_STARTED.
     */
    public synchronized void async_start(boolean install)
    {
        zerr(5, "start requested");
        m_worker = new worker(install);
        m_worker.start();
    }

    public void start(boolean install)
    {
        async_start(install);
        wait_until(2);
    }

    /**
     * Reuses the install flag of the current worker, so m_worker must be non-null here.
     */
    public synchronized void async_restart()
    {
        async_restart(m_worker.m_do_install);
    }

    /**
     * The new worker is only stored here. The monitor starts it after the current worker stops. If
     * no worker is running, async_stop does nothing and the pending worker is not started.
     */
    public synchronized void async_restart(boolean do_install)
    {
        zerr(5, "restart requested");
        m_pending_worker = new worker(do_install);
        async_stop();
    }

    /**
     * The kill runs on a new thread because exit can block for up to about 36 seconds across its
     * signal stages. This method also holds the be lock, which the monitor needs while it joins.
     */
    public synchronized void async_stop()
    {
        zerr(5, "stop requested");
        if (m_worker != null)
        {
            final worker worker = m_worker;
            new Thread(
                new Runnable(){ public void run(){ worker.exit(false); }}
            ).start();
        }
    }

    /**
     * Same as async_stop, but exit skips its first signal stage.
     */
    public synchronized void async_stop_with_dump()
    {
        zerr(5, "stop requested with a memory dump");
        if (m_worker != null)
        {
            final worker worker = m_worker;
            new Thread(
                new Runnable(){ public void run(){ worker.exit(true); }}
            ).start();
        }
    }

    /**
     * Returns at once if there is no worker. Otherwise it blocks until STATE_STOPPED.
     */
    public void stop()
    {
        if (m_worker==null)
            return;
        async_stop();
        wait_until(4);
    }

    public void stop_with_dump()
    {
        if (m_worker==null)
            return;
        async_stop_with_dump();
        wait_until(4);
    }

    /**
     * Handles lifecycle messages on the monitor thread in the order the worker posted them.
     */
    private class monitor extends android.os.Handler
    {
        // worker lifecycle messages sent from the worker thread to the monitor thread
        public static final int MSG_WORKER_STARTING = 1;
        public static final int MSG_WORKER_STARTED = 2;
        public static final int MSG_WORKER_STOPPING = 3;
        public monitor(Looper looper){ super(looper); }

        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            case MSG_WORKER_STARTING:
                zerr(5, "worker-mon received 'starting'");
                m_worker.set_state(STATE_STARTING);
                break;
            case MSG_WORKER_STARTED:
                zerr(5, "worker-mon received 'started'");
                m_worker.set_state(STATE_STARTED);
                break;
            case MSG_WORKER_STOPPING:
                zerr(5, "worker-mon received 'stopping'");
                m_worker.set_state(STATE_STOPPING);
                // wait for the dying worker thread
                synchronized(be.this)
                {
                    try {
                        // The join runs under the be lock, so async_start and async_restart cannot
                        // change m_worker or m_pending_worker before the swap below is done. The
                        // join also waits until run has finished moving the core file.
                        m_worker.join();
                    }
                    catch(InterruptedException e){}
                    // The worker is kept in a local before m_worker is cleared, so its waiters
                    // still receive STATE_STOPPED with the exit code.
                    worker worker = m_worker;
                    int res = m_worker.m_res;
                    m_worker = null;
                    zerr(5, "worker-mon waited until worker stopped "+res);
                    worker.set_state(STATE_STOPPED, res);
                    // A pending worker set by async_restart becomes the current one and is started
                    // here, which completes the restart.
                    if (m_pending_worker!=null)
                    {
                        zerr(5, "restarting");
                        m_worker = m_pending_worker;
                        m_pending_worker = null;
                        if (m_worker!=null)
                            m_worker.start();
                    }
                }
                break;
            default:
                zerr(3, "mon invalid msg "+msg.what);
            }
        }
    }

    /**
     * Runs one service process. m_state is guarded by m_state_sync, and wait_until reads it from
     * other threads.
     */
    class worker extends Thread
    {
        private final String m_workdir;
        private final Object m_state_sync = new Object();
        private int m_state = STATE_UNKNOWN;
        private final boolean m_do_install;
        private static final String SVC_EXE_DBG = "libhola_svc.so.dbg";
        private int m_res;

        public worker(boolean do_install)
        {
            m_do_install = do_install;
            m_workdir = util.get_workdir(m_app_context);
        }

        public void set_state(int state){ set_state(state, 0); }
        /**
         * Sets the state and wakes every waiter under m_state_sync, then sends MSG_STATE outside
         * that lock.
         */
        public void set_state(int state, int res)
        {
            synchronized(m_state_sync)
            {
                m_state = state;
                m_state_sync.notifyAll();
            }
            send_to_all(Message.obtain(null, MSG_STATE, state, res));
        }

        /**
         * Picks the pie build above SDK 15 and the nopie build otherwise, e.g. SDK 16 gives
         * m_libdir/libpelbenor_svc_pie.so. kill_wait uses the same path to find the process.
         */
        private String get_exe()
        {
            String lib = "libhola_svc.so";
            lib = lib.replace("hola_svc", util.sdk_version()>15 ? "pelbenor_svc_pie" :
                "pelbenor_svc_nopie");
            return m_libdir+'/'+lib;
        }

        /**
         * Indexed by the number that follows svc_step( in reg.conf. Index 0 is the empty name,
         * returned when reading or parsing fails.
         */
        String[] steps = { "", "starting", "running",
            "crash_start", "crash_end", "shutdown", "sqlite_checkpoint", "down", "atexit",
            "reinstall" };

        @Override
        public void run()
        {
            // Both messages are posted before the process runs, so STATE_STARTED means the exec is
            // about to begin, not that the service is ready.
            m_mon.sendMessage(m_mon.obtainMessage(monitor.MSG_WORKER_STARTING));
            m_mon.sendMessage(m_mon.obtainMessage(monitor.MSG_WORKER_STARTED));
            m_res = execute();
            m_mon.sendMessage(m_mon.obtainMessage(monitor.MSG_WORKER_STOPPING));
            // These moves run after the stopping message, and the monitor joins this thread on
            // that message, so they finish before STATE_STOPPED is reported.
            util.file_move(m_confdir+"/core", m_workdir+"/log/core");
            if (util.file_exists(m_confdir+"/"+SVC_EXE_DBG))
                util.file_move(m_confdir+"/"+SVC_EXE_DBG, m_confdir+"/"+SVC_EXE_DBG+".ran");
        }

        /**
         * The loopback socket's port is passed as --parent-die-port. If the socket cannot be
         * opened, the error is reported and port 0 is passed instead.
         */
        private int execute()
        {
            String err = null;
            sock_server sock_server = null;
            try {
                sock_server = new sock_server();
                sock_server.start();
            }
            catch(IOException e){ err = e.toString(); }
            if (err!=null)
                util.perr("die_port_fail", err+" running vpn");
            long start_ts = util.time_monotonic_ms();
            util.perr("svc_start", "current time "+start_ts+" last run "+m_last_sys_exec_time);
            m_last_sys_exec_time = start_ts;
            // When the current version compares at or above the fixed one, the service gets
            // --apkid-pipe and util is given the apkid. Otherwise util is given an empty apkid.
            boolean use_apkid = util.version_cmp(util.get_current_ver(m_confdir),
                "1.29.537")>=0;
            util.util_get().set_apkid(use_apkid ? m_apkid : "");
            String exe = get_exe();
            String cmd = exe+" --service --sdk"
                +" --apkid "+m_apkid
                +(use_apkid ? " --apkid-pipe" : "")+" --workdir "+m_workdir
                +" --confdir "+m_confdir+(" --chdir "+m_confdir)+" --dldir "+m_dldir
                +(m_do_install ? " --install" : "")
                +" --parent-die-port "+(sock_server!=null ? sock_server.m_port : 0);
            zerr(5, "svc exec "+cmd);
            String envs = "TMP="+m_app_context.getCacheDir().toString()+"/tmp";
            if (!"".isEmpty())
                envs += " ZERR=";
            envs += " FD_SP_BACKTRACE=1";
            // With the debug exe setting, the command runs behind libgdbserver.so from the lib
            // dir.
            int res = util.sys_exec(
                (util.is_debug_exe() ? m_libdir+'/'+"libgdbserver.so"+" :1234 " : ""),
                cmd, true, null, null, envs, -1);
            long finish_ts = util.time_monotonic_ms();
            // report only abnormal exit
            if (res!=0 && res!=102)
            {
                // Exit codes 0 and 102 are not reported here. Any other code is reported with the
                // uptime and the last step name read from reg.conf.
                util.perr("svc_exit_err", "exit code "+res
                    +" up time "+(finish_ts-start_ts)+" step "+get_last_step());
            }
            zerr(5, "execution lasted for "+(finish_ts-start_ts)+"ms");
            util.perr("svc_stop", "current time "+finish_ts+" up time "
                +(finish_ts-start_ts)+"ms"+" exit code "+res);
            // Closing the socket after the process exits frees the port and ends the accept
            // thread.
            if (sock_server!=null)
               sock_server.close();
            util.perr_p_try();
            return res;
        }

        /**
         * Reads reg.conf and takes the text between the first svc_step( and the next ), e.g.
         * svc_step(2) maps to running. Any read or parse error is logged and gives the empty name
         * at index 0.
         */
        private String get_last_step()
        {
            String data = "";
            int rc = 0;
            try {
                String filePath = m_app_context.getApplicationInfo().dataDir+"/files/db/reg.conf";
                FileInputStream fIn = new FileInputStream(new File(filePath));
                StringBuffer fileContent = new StringBuffer("");
                byte[] buffer = new byte[1024];
                int n;
                while ((n = fIn.read(buffer)) != -1)
                {
                  fileContent.append(new String(buffer, 0, n));
                }
                data = fileContent.toString();
                data = data.split("svc_step\\(")[1];
                data = data.split("\\)")[0];
                rc = Integer.valueOf(data);
            }
            catch(Exception e){ zerr(5, e.toString()); }
            return steps[rc];
        }

        /**
         * Escalates through signal 15 with 3 s to exit, then 12 with 30 s, then 9 with 3 s, and
         * returns at the first stage that kills. With a dump the first stage is skipped. A
         * UID_MISMATCH from the first stage skips the rest. Any final result other than NOT_FOUND
         * is reported.
         */
        public util.killall_t exit(boolean with_minidump)
        {
            util.killall_t res = util.killall_t.KILLED;
            if  (!with_minidump)
            {
                res = kill_wait(15, 3000);
                if (res==util.killall_t.KILLED)
                    return res;
            }
            if (res!=util.killall_t.UID_MISMATCH)
            {
                res = kill_wait(12, 30000);
                if (res==util.killall_t.KILLED)
                    return res;
                res = kill_wait(9, 3000);
                if (res==util.killall_t.KILLED)
                    return res;
            }
            if (res!=util.killall_t.NOT_FOUND)
                util.perr("svc_kill_failed", ""+res);
            return res;
        }

        /**
         * Sends sig via util.killall, then waits up to ms for the process to go. A wait below ms
         * counts as KILLED and anything longer as FAILED. Any result from killall other than
         * KILLED is returned unchanged.
         */
        private util.killall_t kill_wait(int sig, int ms)
        {
            zerr(5, "sending signal "+sig+" to hola_svc");
            final String exe = get_exe();
            util.killall_t kill_res = util.killall(exe, sig);
            if (kill_res != util.killall_t.KILLED)
                zerr(5, "killall: "+kill_res);
            else
            {
                int waitfor_res = util.proc_waitfor(exe, ms);
                if (waitfor_res < ms)
                    zerr(5, "killed hola_svc with signal "+sig+" ("+waitfor_res+"ms)");
                else
                    zerr(3, "hola_svc survived signal "+sig+" for "+waitfor_res+"ms");
                kill_res = waitfor_res < ms ? util.killall_t.KILLED : util.killall_t.FAILED;
            }
            return kill_res;
        }

        /**
         * A loopback server with a backlog of 1. It accepts one connection on its own thread, and
         * its port is handed to the service.
         */
        final class sock_server extends ServerSocket
        {
            public int m_port;
            Socket m_sock;
            private HandlerThread m_thread;

            public sock_server() throws IOException, UnknownHostException
            {
                // Port 0 lets the system pick a free port, which is read back with getLocalPort.
                super(0, 1, InetAddress.getByName("127.0.0.1"));
                if (isBound())
                {
                    m_port = getLocalPort();
                    zerr(5, "opened port "+m_port+" for self terminate");
                }
                else
                    zerr(3, "failed creating socket not bound");
            }

            public void start()
            {
                zerr(5, "sock_server start");
                m_thread = new HandlerThread("sock_server_accept");
                m_thread.start();
                Handler handler = new Handler(m_thread.getLooper());
                handler.post(new Runnable(){
                    public void run(){
                        try {
                            // accept blocks this handler thread until the service connects. If the
                            // socket is closed first, the exception is ignored.
                            m_sock = accept();
                            m_sock.setSoLinger(false, 0);
                            m_sock.setTcpNoDelay(true);
                        }
                        catch(SocketException e){}
                        catch(IOException e){}
                    }
                });
            }

            @Override
            public void close()
            {
                try {
                   if (m_sock!=null)
                      m_sock.close();
                   super.close();
                }
                catch(IOException e){}
                // Closing the sockets first unblocks accept, so the handler thread can finish its
                // runnable, quit and be joined.
                if (!m_thread.quit())
                    zerr(3, "sock_server thread quit failed");
                try {
                    m_thread.join();
                }
                catch(InterruptedException e){
                    zerr(3, "sock_server thread interrupt failed "+e);
                }
            }
        }
    }
}
