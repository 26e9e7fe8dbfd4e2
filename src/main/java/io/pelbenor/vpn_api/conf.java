/*
 * Defines the typed keys of the persistent conf store and seeds the store on first use. Each key
 * registers itself by name in a static map as its constant is built. resolve_key turns a stored
 * name back into that key for set_strict. The constructor opens the store named conf and, under a
 * class-wide lock, either cleans up an existing store or clears it and writes the defaults, with
 * INITED written last.
 */
package io.pelbenor.vpn_api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

class conf extends set_strict
{
    /**
     * An empty subclass that gives conf its own listener type on top of set_strict.listener.
     */
    public abstract static class listener extends set_strict.listener { }
    /**
     * The constructor is private, so keys can only be built inside conf and the register holds
     * exactly the constants below. A second key with the same name would replace the first in
     * s_register.
     */
    public static class key
    {
        private final String m_name;
        /**
         * Written only while the constants are built during class initialisation, which the JVM
         * runs once per class. Later calls only read it.
         */
        private static final Map s_register = new HashMap();
        private key(String name){ m_name = name; s_register.put(name, this); }
        @Override
        public String toString(){ return m_name; }
    }

    /**
     * Private, so only the constructor reads and writes the first-run marker.
     */
    private static final key INITED = new key("inited");

    public static final key
        NON_FIRST_RUN = new key("not_first_run");
    public static final key APK_CONFIG = new key("apk_config");
    public static final key INSTALL = new key("install");
    public static final key WORKDIR = new key("workdir");

    public static final key DBG_ADD = new key("dbg_add");
        public static final key IS_DEBUG = new key("is_debug");
        public static final key DBG_HOLA_SVC = new key("dbg_hola_svc");
    public static final key IS_DEBUG_LAYOUT = new key("is_debug_layout");
        public static final key DBG_API = new key("dbg_api");
	public static final key DBG_CLIENT_CGI_IP_PORT = new key("dbg_client_cgi_ip_port");
        public static final key ZERR_LEVEL = new key("zerr_level");
	public static final key DBG_PRINT_CONSOLE = new key("dbg_print_console");
        public static final key DBG_HOLA_SVC_MANUAL = new key("dbg_hola_svc_manual");
        public static final key DBG_USE_APK_DL_LINK = new key("dbg_use_apk_dl_link");
        public static final key DBG_WEBVIEW = new key("dbg_webview");
        public static final key DBG_WEBVIEW_URL = new key("dbg_webview_url");
        public static final key DBG_NO_SPACE = new key("dbg_no_space");
        public static final key DBG_WORKDIR_SVC_FAIL = new key("dbg_workdir_svc_fail");
        public static final key DBG_NO_SPACE_SYSTEM = new key("dbg_no_space_system");
        public static final key DBG_CLIENT_CGI = new key("dbg_client_cgi");
        public static final key DBG_ANDROID_OS = new key("dbg_android_os");
        public static final key DBG_COUNTRY = new key("dbg_country");
        public static final key DBG_IDLE_TIME = new key("dbg_idle_time");
    public static final key SVC_ERROR = new key("svc_error");
    public static final key APP_ERROR_CODE = new key("app_error_code");
    public static final key APP_ERROR_MSG_IS_HTML = new key("app_error_msg_is_html");
    public static final key APP_ERROR_MSG = new key("app_error_msg");
    public static final key SUPP_KILL = new key("supp_kill");
    public static final key CID = new key("cid");
    public static final key COUNTRY_LOCAL = new key("country_local");
    public static final key COUNTRY_LOCAL_MYIP = new key("country_local_myip");
    public static final key RULES = new key("rules");
    public static final key UUID = new key("uuid");
    public static final key UUID_TMP = new key("uuid_tmp");
    public static final key SESSION_KEY_JAVA = new key("session_key_java");
        public static final key HOLA_ON = new key("hola_on");
        public static final key HOLA_OFF_EXT = new key("hola_off_ext");
        public static final key LIST_POPULAR = new key("list_popular");
        public static final key LIST_POPULAR_SITE = new key("list_popular_site");
        public static final key LIST_BLACKLIST = new key("list_blacklist");
        public static final key CALLBACK_JSON_PERR = new key("callback_json_perr");
        public static final key INSTALLED_SENT = new key("installed_sent");
        public static final key DISABLE_CHANGE_COUNTRY_TIP =
            new key("disable_change_country_tip");
        public static final key LAST_WORKING_PROT = new key("last_working_prot");
        public static final key LAST_WORKING_HOST = new key("last_working_host");
        public static final key LAST_PROXY_HOST = new key("last_proxy_host");
        public static final key LAST_WORKING_PROT_CCGI = new key("last_working_prot_ccgi");
        public static final key LAST_WORKING_HOST_CCGI = new key("last_working_host_ccgi");
        public static final key LAST_PROXY_HOST_CCGI = new key("last_proxy_host_ccgi");
    public static final key FIRST_RUN_TS = new key("first_run_ts");
    public static final key LAST_SVC_CONNECTED = new key("last_svc_connected");
    public static final key LAST_ACTIVE = new key("last_active");
    public static final key IDLE_TIME = new key("idle_time");
    public static final key APKID = new key("apkid");
    public static final key HAVE_SVC = new key("have_svc");
    public static final key PEER_3G_USAGE_PER = new key("peer_3g_usage_per");
    public static final key PEER_3G_BATTERY_LEVEL = new key("peer_3g_battery_level");
    public static final key DEV_TYPES = new key("dev_types");
    public static final key LAST_USAGE_BYTES = new key("last_usage_bytes");
    public static final key LAST_USAGE_TS = new key("last_usage_ts");
    public static final key SINCE_BOOT_3G_BYTES = new key("since_boot_3g_bytes");
    public static final key LAST_ON_3G = new key("last_on_3g");

    public conf(Context context)
    {
        super(context, "conf");
        // Locking on conf.class keeps the check and the seeding atomic when several threads build
        // conf at the same time.
        synchronized(conf.class)
        {
            // INITED is written last. A store that was cleared but not fully seeded is therefore
            // cleared and seeded again on the next construction.
            if (get_bool(INITED,false))
            {
                // A CID whose util.atoi value is 0 or below, e.g. -5, is deleted on every
                // construction after the first.
                if (util.atoi(get_str(CID)) <= 0)
                    del(CID);
                return;
            }
            // Clearing drops any keys left from an earlier partial run before the defaults are
            // written: country us, INSTALL true and APK_CONFIG an empty JSON object.
            clear();
            set(COUNTRY_LOCAL, "us");
            set(INSTALL, true);
            set(APK_CONFIG, "{}");
            set(INITED, true);
        }
    }

    @Override
    protected key resolve_key(String name){ return (key)key.s_register.get(name); }
}
