/*
 * Holds the key constants of the "state" store and the registry that resolve_key searches. Each
 * constant registers itself in that map as the class initialises, so only names declared here
 * resolve.
 */
package io.pelbenor.vpn_api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Device state named "state", written by bcast_recv from the system broadcasts (power, screen,
 * connectivity, phone and battery) and read when deciding whether the peer may use mobile data.
 * Values persist, so the last known state survives between broadcasts.
 */
class state extends set_strict
{
    public static final key USING_BATTERY = new key("using_battery");
    public static final key SCREEN_ON = new key("screen_on");
    public static final key WIFI_CONNECTED = new key("wifi_connected");
    public static final key MOBILE_CONNECTED = new key("mobile_connected");
    public static final key ON_CALL = new key("on_call");
    /** Charge as a fraction 0..1, or -1 when the battery did not report it. */
    public static final key BATTERY_LEVEL = new key("battery_level");

    public state(Context context) { super(context, "state"); }

    /**
     * A name missing from the map gives null, which set_strict.name then rejects.
     */
    @Override
    protected key resolve_key(String name) { return (key) key.s_register.get(name); }

    public static class key
    {
        /**
         * A raw map shared by all state.key objects. Because the constructor is private, only this
         * class can add entries.
         */
        private static final Map s_register = new HashMap();
        private final String m_name;

        /**
         * A second key with the same name would replace the first in the map, leaving the first
         * unusable.
         */
        private key(String name) { m_name = name; s_register.put(name, this); }

        @Override
        public String toString() { return m_name; }
    }
}
