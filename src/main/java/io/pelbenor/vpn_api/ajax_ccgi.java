/*
 * Wraps a zajax request aimed at the ccgi host, prefixing the given path with util.ccgi_type() and
 * tagging it "ccgi".
 */
package io.pelbenor.vpn_api;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import java.util.Map;

class ajax_ccgi
{
    zajax m_zajax;

    public ajax_ccgi(AQuery query, String url, conf a_conf, boolean append_session_key)
    {
        m_zajax = new zajax(query, util.ccgi_host(), util.ccgi_type() + url, zajax.m_ccgi, a_conf, "ccgi",
                                  append_session_key);
    }

    /**
     * Defaults to not appending the session key.
     */
    public ajax_ccgi(AQuery query, String url, conf a_conf) { this(query, url, a_conf, false); }

    public void ajax(Map<String, String> form_data, AjaxCallback<?> callback) { m_zajax.ajax(form_data, callback); }
}
