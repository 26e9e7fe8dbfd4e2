/*
 * Wraps a zajax request aimed at the site protocol and host, tagging it "site" and passing the
 * path unchanged.
 */
package io.pelbenor.vpn_api;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import java.util.Map;

class ajax_site
{
    zajax m_zajax;

    public ajax_site(AQuery query, String url, conf conf, boolean append_session_key)
    {
        m_zajax = new zajax(query, util.site_prot(), util.site_host(), url, zajax.m_hola_org, conf,
                                  "site", append_session_key);
    }

    /**
     * Defaults to not appending the session key.
     */
    public ajax_site(AQuery query, String url, conf conf) { this(query, url, conf, false); }

    public void ajax(Map<String, String> form_data, AjaxCallback<?> callback) { m_zajax.ajax(form_data, callback); }
}
