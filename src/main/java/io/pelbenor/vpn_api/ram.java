/*
 * Defines a named store, "ram", on top of set_strict, addressed by a fixed set of key constants.
 * Each key registers itself by name in a static map, and resolve_key maps a name back to that
 * instance. Only the first ram built in the process clears the store.
 */
package io.pelbenor.vpn_api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

class ram extends set_strict
{
    public static abstract class listener extends set_strict.listener
    {
    }

    public static final key APP_RUNNING = new key("app_running");
    public static final key APP_FOREGROUND = new key("app_foreground");
    public static final key SVC_UP = new key("svc_up");
    public static final key SVC_STATE = new key("svc_state");
    public static final key APK_ADDED_STAMP = new key("apk_added_stamp");
    public static final key SESSION_KEY = new key("session_key");
    public static final key RULES_STAMP = new key("rules_stamp");
    public static final key SVC_CONNECTED = new key("svc_connected");
    public static final key SVC_ROUTING = new key("svc_routing");
    public static final key EXE_READY = new key("exe_ready");
    public static final key USING_OLD_VERSION = new key("using_old_version");
    public static final key IS_ACTIVE_PEER = new key("is_active_peer");

    /**
     * Static, so shared by every ram instance; guarded by the lock on ram.class.
     */
    private static boolean s_inited;

    public ram(Context context)
    {
        super(context, "ram");

        // the store is wiped only once per process
        synchronized (ram.class)
        {
            // The lock makes concurrent constructors agree on a single clear, and the flag is set
            // only after clear returns.
            if (!s_inited)
            {
                clear();
                s_inited = true;
            }
        }
    }

    @Override
    protected key resolve_key(String name)
    {
        // An unregistered name gives null. All twelve constants exist once ram's class is
        // initialized, which happens before any instance can call this.
        return (key) key.s_register.get(name);
    }

    public static class key {
        private static final Map s_register = new HashMap();
        private final String m_name;

        private key(String name)
        {
            this.m_name = name;

            // A second key with the same name would replace the first in the map.
            s_register.put(name, this);
        }

        @Override
        public String toString()
        {
            return m_name;
        }
    }

    public static interface svc_state
    {
        public static final String IDLE = "idle";
        public static final String STARTING = "starting";
        public static final String STARTED = "started";
        public static final String RESTARTING = "restarting";
        public static final String HALTED = "halted";
        public static final String STOPPING = "stopping";
        public static final String STOPPED = "stopped";
        public static final String IDLE_ERR = "idle_err";
    }
}
