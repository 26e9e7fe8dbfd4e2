/*
 * Keeps one shared login state per process: a device uuid, a local country code and a session key,
 * loaded from conf when constructed and refreshed by a login request. login serialises requests
 * with m_in_progress, so callers arriving while a request runs are queued or dropped. Each reply
 * starts the next queued login before clearing the flag. A reply with a key stores the key and
 * uuid in conf, which is what is_login checks, and any reply also refreshes the peer thresholds,
 * the country and an upgrade flag in ram.
 */
package io.pelbenor.vpn_api;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

class auth
{
    private Context context;
    private AQuery query;
    conf m_conf;
    ram m_ram;
    private static auth m_instance;
    public String m_uuid, m_country_local, m_sid;

    /**
     * Holds login_cb callbacks from callers that were not async while a request was running;
     * guarded together with m_in_progress.
     */
    Queue m_pending_callbacks;
    boolean m_in_progress;

    private auth(Context ctx)
    {
        m_pending_callbacks = new LinkedList();
        m_in_progress = false;
        context = ctx.getApplicationContext();
        m_conf = new conf(context);
        m_ram = new ram(context);
        query = new AQuery(context);
        m_uuid = m_conf.get_str(conf.UUID);
        // A fresh uuid goes only to UUID_TMP; UUID is written after a login returns a key, so
        // is_login stays false until then.
        if (m_uuid.isEmpty())
        {
            m_uuid = uuid_create();
            m_conf.set(conf.UUID_TMP, m_uuid);
        }
        // DBG_COUNTRY, when set, overrides the country the server reported.
        String country = m_conf.get_str(conf.DBG_COUNTRY);
        if (country.isEmpty())
            country = m_conf.get_str(conf.COUNTRY_LOCAL);
        m_country_local = country.toLowerCase();
        m_sid = m_conf.get_str(conf.SESSION_KEY_JAVA);
    }

    public static auth get_instance(Context ctx)
    {
        if (m_instance == null)
            m_instance = new auth(ctx);
        return m_instance;
    }

    public static String uuid_create() { return "apk-" + UUID.randomUUID().toString().replace("-", ""); }

    public interface login_cb
    {
        public void cb(boolean success);
    }

    public boolean is_login()
    {
        // Needs both a session key and a committed uuid; an empty value in either counts as logged
        // out.
        return !m_conf.get_str(conf.SESSION_KEY_JAVA).isEmpty() && !m_conf.get_str(conf.UUID).isEmpty();
    }

    public void login(login_cb callback) { login(callback, false); }

    public synchronized void login(login_cb callback, boolean async)
    {
        // An async caller arriving during a login is dropped and its callback never runs; a caller
        // that is not async is queued instead.
        if (m_in_progress && async)
            return;
        if (m_in_progress)
        {
            if (callback != null)
                m_pending_callbacks.add(callback);
            util.perr("rule_background_apk_in_progress", "login already in progress");
            return;
        }
        m_in_progress = true;
        // normalize the stored uuid to the "apk-" prefixed form
        String uuid_new;
        // Examples: "apk-1f2e" stays as it is, "apk1f2e" becomes "apk-1f2e", and "1f2e" becomes
        // "apk-1f2e".
        if (m_uuid.startsWith("apk-"))
            uuid_new = m_uuid;
        else if (m_uuid.startsWith("apk"))
            uuid_new = "apk-" + m_uuid.substring(3);
        else
            uuid_new = "apk-" + m_uuid;
        login_internal(callback, uuid_new);
    }

    final void login_internal(final login_cb callback, final String uuid)
    {
        final String cid = m_conf.get_str(conf.CID);
        // Written before apk_config.update, which reads UUID_TMP into its own request.
        m_conf.set(conf.UUID_TMP, uuid);
        apk_config.update(m_conf, query, null, false);
        String url = "/background_apk_init?login=1&" + util.str2query("uuid", uuid) + "&" +
                util.str2query("os_ver", util.get_os_ver()) + "&" + util.str2query("ver", "1.41.212") + "&" +
                util.str2query("apkid", context.getPackageName()) + "&" + util.str2query("flags", "0x40000");
        // cid is sent only when one is stored.
        if (!cid.isEmpty())
            url += "&" + util.str2query("cid", cid);
        new ajax_ccgi(query, url, m_conf, true).ajax(null, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status)
            {
                util._zerr("auth", 5, "req " + url + " response " + json);
                if (json == null)
                {
                    util.perr("rule_background_apk_init_err", "no response");
                    // With no reply, the callback gets whatever login state was already stored, so
                    // an earlier session still reports true.
                    if (callback != null)
                        callback.cb(is_login());
                    synchronized (this)
                    {
                        // Each queued callback triggers its own request with the same uuid;
                        // m_in_progress clears only once the queue is empty.
                        login_cb l = (login_cb)m_pending_callbacks.poll();
                        if (l != null)
                            login_internal(l, uuid);
                        else
                            m_in_progress = false;
                    }
                    return;
                }
                String country = json.optString("country");
                // An empty country is still written below, so m_country_local and COUNTRY_LOCAL
                // become empty.
                if (country.isEmpty())
                    util.perr("rule_background_apk_init_err", "empty country");
                else
                {
                    String dbg_country = m_conf.get_str(conf.DBG_COUNTRY);
                    if (dbg_country.isEmpty())
                        dbg_country = country;
                    country = dbg_country.toLowerCase();
                }
                double d;
                // Missing fields fall back to 0.05 for usage and 0.6 for battery level.
                d = json.optDouble("peer_3g_usage_percentage", 0.05);
                m_conf.set(conf.PEER_3G_USAGE_PER, (float)d);
                d = json.optDouble("peer_3g_battery_level", 0.6);
                m_conf.set(conf.PEER_3G_BATTERY_LEVEL, (float)d);
                m_country_local = country;
                m_conf.set(conf.COUNTRY_LOCAL, country);
                String key = json.optString("key");
                // Without a key, neither the session nor the uuid is committed, so a first login
                // stays logged out.
                if (key.isEmpty())
                    util.perr("rule_background_apk_init_err", "empty session key");
                else
                {
                    m_sid = key;
                    m_uuid = uuid;
                    m_conf.set(conf.SESSION_KEY_JAVA, key);
                    m_conf.set(conf.UUID, uuid);
                    util.perr("rule_background_apk_init_set",
                              "uuid " + m_uuid + " session_key " + m_sid + " cid " + (cid.isEmpty() ? "none" : cid));
                }
                // optBoolean yields false when the field is absent.
                boolean upgrade = json.optBoolean("upgrade");
                m_ram.set(ram.USING_OLD_VERSION, upgrade);
                if (callback != null)
                    callback.cb(is_login());
                // run the next queued login, or mark login as finished
                synchronized (this)
                {
                    login_cb l = (login_cb)m_pending_callbacks.poll();
                    if (l != null)
                        login_internal(l, uuid);
                    else
                        m_in_progress = false;
                }
            }
        });
    }
}
