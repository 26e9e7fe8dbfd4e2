/*
 * Keeps a JSON config fetched from the ccgi endpoint and stored in conf under APK_CONFIG. init
 * runs once and only checks the stored copy. update requests a fresh copy carrying build and
 * device details. Both go through set_json, which rejects configs without compat_ver, applies
 * idle_time, and stores the new JSON only when its compat_ver is newer than the previous one and
 * the caller asked to apply it.
 */
package io.pelbenor.vpn_api;

import android.os.Build;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;

class apk_config
{
    public static boolean m_inited;
    public static boolean m_show_share_popup;

    /**
     * Synchronized with m_inited so the stored config is checked once per process; apply_new is
     * false, so this can update IDLE_TIME but never rewrites APK_CONFIG.
     */
    public static synchronized void init(conf conf)
    {
        if (m_inited)
            return;
        m_inited = true;
        set_json(conf, "{}", conf.get_str(conf.APK_CONFIG), false);
    }

    public static void update(final conf conf, final AQuery query, final Runnable runnable)
    {
        update(conf, query, runnable, false);
    }

    public static void update(final conf conf, final AQuery query, final Runnable runnable,
                              final boolean is_first_run)
    {
        // auth.login_internal writes UUID_TMP just before calling here, so the request carries the
        // uuid being logged in; an empty uuid leaves the parameter out.
        final String uuid = conf.get_str(conf.UUID_TMP);
        new ajax_ccgi(
            query,
            "/apk_config.json?" + util.str2query("is_first_run", is_first_run ? "1" : "0") + "&"
            + util.str2query("version", "1.41.212 android arm") + "&" + util.str2query("tag", "Ntag-1_41_212") + "&"
            + util.str2query("build_date", "06-Apr-17 11:27:21") + "&"
            + util.str2query("makeflags",
                "DIST=APP ARCH=ANDROID RELEASE=y AUTO_SIGN=y CONFIG_BAT_CYCLE=y CONFIG_BAT_PLATFORM=app_androidr")
                + "&" + util.str2query("os_version", util.get_os_ver()) + "&"
                + util.str2query("device",
                    util.get_device()) + "&" + util.str2query("cpu_abi", Build.CPU_ABI)
                    + "&"
                    + util.str2query("cpu_abi2",
                        Build.CPU_ABI2) + "&"
                        + (uuid.isEmpty() ? "" : util.str2query("uuid", uuid)),
            conf).ajax(null, new AjaxCallback<JSONObject>() {
                // The runnable runs whether or not a reply arrived, so callers cannot use it as a
                // success signal.
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status)
                {
                    if (json != null)
                        set_json(conf, conf.get_str(conf.APK_CONFIG), json.toString(), true);
                    else
                        zerr(3, "ajax request failed");
                    if (runnable != null)
                        runnable.run();
                }
            });
    }

    private static void set_json(conf conf, JSONObject jprev, JSONObject jcurr, boolean apply_new)
    {
        if (!jcurr.has("compat_ver"))
        {
            zerr(3, "sanity check failed: no compat_ver");
            return;
        }
        // idle_time is applied before the version check, so even a config that is not stored still
        // updates IDLE_TIME.
        if (jcurr.has("idle_time"))
            conf.set(conf.IDLE_TIME, jcurr.optInt("idle_time"));
        String str_new_ver = jcurr.optString("compat_ver");
        if (jprev != null)
        {
            String str_prev_ver = jprev.optString("compat_ver");
            // A compare result of zero or less, for example the same compat_ver fetched again,
            // leaves the stored config in place.
            if (util.version_cmp(str_new_ver, str_prev_ver) <= 0)
            {
                zerr(5, "not updated: compat_ver prev=" + str_prev_ver + " new=" + str_new_ver);
                return;
            }
        }
        if (apply_new)
            conf.set(conf.APK_CONFIG, jcurr.toString());
        zerr(5, "loaded ver " + str_new_ver);
    }

    public static void set_json(conf conf, String prev, String curr, boolean apply_new)
    {
        JSONObject jprev, jcurr;
        try
        {
            // A stored config that fails to parse leaves jprev null, which skips the version check
            // and accepts any valid curr.
            jprev = new JSONObject(prev);
        } catch (JSONException e)
        {
            zerr(3, "parsing prev failed: " + e);
            jprev = null;
        }
        try
        {
            jcurr = new JSONObject(curr);
        } catch (JSONException e)
        {
            zerr(3, "parsing curr failed: " + e);
            // An unparsable curr changes nothing, not even IDLE_TIME.
            return;
        }
        set_json(conf, jprev, jcurr, apply_new);
    }

    static void zerr(int level, String s) { util._zerr("apk_config", level, s); }
}
