/*
 * Each object targets one URL and is reused for its requests. ajax builds the URL, logs it and
 * wraps the caller's callback before handing the request to AQuery. The wrapper records the host
 * as working whenever a result arrives and then forwards everything to the caller's callback.
 * result_type reads the callback's declared type argument, so AQuery parses the response into what
 * the caller expects.
 */
package io.pelbenor.vpn_api;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * One request target (protocol, host, path) of a server kind, sent through android-query: a GET,
 * or a POST when form data is given, optionally with the session key appended. The result type is
 * the one the callback is declared with (JSONObject when it cannot be told). A host that answers
 * is remembered in conf as the last working one of its kind.
 */
class zajax
{
    /** The conf keys that remember the last working protocol and host of a server kind. */
    static final class kind
    {
        /**
         * The two conf keys a successful request writes its protocol and host to.
         */
        final conf.key m_prot, m_host;
        kind(conf.key prot, conf.key host) { m_prot = prot; m_host = host; }
    }

    /**
     * Shared instances that callers pass to the constructor to pick which conf keys are updated.
     */
    static final kind m_ccgi = new kind(conf.LAST_WORKING_PROT_CCGI, conf.LAST_WORKING_HOST_CCGI);
    static final kind m_hola_org = new kind(conf.LAST_WORKING_PROT, conf.LAST_WORKING_HOST);

    private final AQuery m_query;
    private final String m_prot, m_host, m_url, m_name;
    private final kind m_kind;
    private final conf m_conf;
    private final boolean m_append_session_key;

    public zajax(AQuery query, String prot, String host, String url, kind kind, conf conf, String name,
        boolean append_session_key)
    {
        m_query = query;
        m_prot = prot;
        m_host = host;
        m_url = url;
        m_kind = kind;
        m_conf = conf;
        m_name = name;
        m_append_session_key = append_session_key;
    }

    public zajax(AQuery query, String host, String url, kind kind, conf conf, String name,
        boolean append_session_key)
    {
        // Uses the http protocol when none is given.
        this(query, "http", host, url, kind, conf, name, append_session_key);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void ajax(Map<String, String> form_data, final AjaxCallback<?> callback)
    {
        String url = m_prot+"://"+m_host+m_url;
        String key = m_conf.get_str(conf.SESSION_KEY_JAVA);
        // For example, "/a?x=1" becomes "/a?x=1&key=…" and "/a" becomes "/a?key=…"; an empty
        // session key adds nothing.
        if (m_append_session_key && !key.isEmpty())
            url += (url.contains("?") ? "&" : "?")+util.str2query("key", key);
        util._zerr(m_name, 5, (form_data==null ? "get " : "post ")+url);
        AjaxCallback<Object> cb = new AjaxCallback<Object>() {
            @Override
            public void callback(String url, Object result, AjaxStatus status)
            {
                // Any non-null result counts as a working host, whatever the status code.
                if (result!=null)
                {
                    m_conf.set(m_kind.m_prot, m_prot);
                    m_conf.set(m_kind.m_host, m_host);
                }
                else
                    util._zerr(m_name, 3, "failed "+url+" code "+status.getCode());
                if (callback!=null)
                    ((AjaxCallback) callback).callback(url, result, status);
            }
        };
        // AQuery decides how to parse the response from this class.
        cb.url(url).type((Class) result_type(callback));
        if (form_data!=null)
            cb.params(form_data);
        m_query.ajax(cb);
    }

    private static Class<?> result_type(AjaxCallback<?> callback)
    {
        // Works only when the callback's class itself declares a concrete type argument, as in new
        // AjaxCallback<String>(){…}, which gives String. A type variable, a parameterised argument
        // or a null callback falls back to JSONObject.
        Type t = callback==null ? null : callback.getClass().getGenericSuperclass();
        if (t instanceof ParameterizedType)
        {
            Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (arg instanceof Class)
                return (Class<?>) arg;
        }
        return JSONObject.class;
    }
}
