/*
 * Keeps typed key/value settings in a private SharedPreferences file named after the set, and logs
 * each change through zerr under that name. The one-argument getters return false, 0, "" or an
 * empty set for a missing key, while the two-argument ones pass their default straight to storage.
 * Every write goes through apply. Observers attach through register_listener, which registers
 * m_listener with storage on first use; storage changes then reach notify_change, which calls each
 * listed listener with the changed key.
 */
package io.pelbenor.vpn_api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class set {
	public interface listener {
		void on_changed (String key);
	}

	protected final Context m_app_context;
	protected final String m_name;
	protected final SharedPreferences m_storage;
	/**
	 * Raw list guarded by its own monitor; it may hold the same listener more than once.
	 */
	protected final List m_listeners = new LinkedList ();
	/**
	 * Records whether m_listener is registered with storage, so register_listener adds it at most
	 * once and detach only removes it after it was added.
	 */
	private boolean m_listener_active;

	public set(final Context source_ctx, final String base_name) {
		m_app_context = source_ctx.getApplicationContext();
		m_name = base_name;
		m_storage = m_app_context.getSharedPreferences(base_name, Context.MODE_PRIVATE);
	}

	public final void clear () {
		m_storage.edit().clear().apply ();
	}

	public final void detach () {
		// Listeners stay in m_listeners, so a later register_listener re-registers storage and
		// they start receiving keys again.
		if (m_listener_active) {
			m_storage.unregisterOnSharedPreferenceChangeListener(m_listener);
			m_listener_active = false;
		}
	}

	public final String get_name () {
		return m_name;
	}

	public final Map get_entries () {
		return m_storage.getAll ();
	}

	public final void dump () {
		zerr(7, "dump:");
		for (Map.Entry<String, ?> entry : m_storage.getAll().entrySet()) {
			zerr(7, " - '" + entry.getKey() + "'='" + entry.getValue().toString() + "'");
		}
	}

	protected void notify_change (String key) {
		// The lock is held while callbacks run. Iteration runs over a copy, so a listener may call
		// register_listener or unregister_listener from on_changed.
		synchronized (m_listeners) {
			for (Object listener : m_listeners.toArray ()) {
				((listener) listener).on_changed(key);
			}
		}
	}

	// forwards storage changes to the registered listeners
	private final SharedPreferences.OnSharedPreferenceChangeListener m_listener =
		new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				notify_change (key);
			}
		}
	;

	public final void register_listener (listener l) {
		if (!m_listener_active) {
			// m_listener is a field, so it stays strongly reachable while registered;
			// SharedPreferences keeps its listeners only weakly.
			m_storage.registerOnSharedPreferenceChangeListener(m_listener);
			m_listener_active = true;
		}
		synchronized (m_listeners) {
			// A listener added twice gets on_changed twice per change, and each
			// unregister_listener call removes one occurrence.
			m_listeners.add (l);
		}
	}

	public final void unregister_listener (listener l) {
		synchronized (m_listeners) {
			m_listeners.remove (l);
		}
	}

	public final boolean exist (String key) {
		return m_storage.contains(key);
	}

	public final void del (String key) {
		// A missing key is neither logged nor written.
		if (exist(key)) {
			zerr(5, "del " + key);
			m_storage.edit().remove(key).apply();
		}
	}

	public final void set (String key, boolean value) {
		// Logs only a real change but always writes. A missing key reads as false, so setting
		// false on it writes without a log line.
		if (get_bool(key) != value)
			zerr(5, "set " + key + "=" + value);
		m_storage.edit().putBoolean(key, value).apply();
	}

	public final void set (String key, String value) {
		// A missing key reads as "", so setting "a" on it logs "set key=a"; the error path runs
		// only when get_str yields null for a present key.
		if (get_str(key) == null)
			util.perr("get_str_null", ""+key);
		else if (!get_str(key).equals(value))
			zerr(5, "set " + key + "=" + value);
		m_storage.edit().putString(key, value).apply();
	}

	public final void set (String key, int value) {
		if (get_int(key) != value)
			zerr(5, "set " + key + "=" + value);
		m_storage.edit().putInt(key, value).apply();
	}

	public final void set (String key, float value) {
		if (get_float(key) != value)
			zerr(5, "set " + key + "=" + value);
		m_storage.edit().putFloat(key, value).apply();
	}

	public final void set (String key, long value) {
		if (get_long(key) != value)
			zerr(5, "set " + key + "=" + value);
		m_storage.edit().putLong(key, value).apply();
	}

	public final void set (String key, Set value) {
		// value must be non-null and hold only Strings, or toArray throws before anything is
		// written.
		zerr(5, "set " + key + "=" + Arrays.toString(value.toArray(new String[0])));
		m_storage.edit().putStringSet(key, value).apply();
	}

	public final void insert (String key, String value) {
		zerr(5, "" + "insert into " + key + " " + value);
		Set<String> stored = m_storage.getStringSet(key, null);
		// the stored instance must not be modified, work on a copy
		Set<String> set = stored == null ? new HashSet<String>() : new HashSet<String>(stored);
		set.add(value);
		m_storage.edit().putStringSet(key, set).apply();
	}

	public final void rm (String key, String value) {
		zerr(5, "" + "remove from " + key + " " + value);
		Set<String> stored = m_storage.getStringSet(key, null);
		// Absent key: nothing is written. Absent value: the same contents are written back.
		if (stored != null) {
			Set<String> set = new HashSet<String>(stored);
			set.remove(value);
			m_storage.edit().putStringSet(key, set).apply();
		}
	}

	public final boolean get_bool (String key) {
		// A key stored under another type makes getBoolean throw ClassCastException; the same
		// holds for the other typed getters.
		return m_storage.contains(key) ? m_storage.getBoolean(key, false) : false;
	}

	public final boolean get_bool (String key, boolean def) {
		return m_storage.getBoolean(key, def);
	}

	public final String get_str (String key) {
		// Missing and empty both read as "" here; the two-argument overload can tell them apart
		// through its default.
		return m_storage.contains(key) ? m_storage.getString(key, null) : "";
	}

	public final String get_str (String key, String def) {
		return m_storage.getString(key, def);
	}

	public final int get_int (String key) {
		return m_storage.contains(key) ? m_storage.getInt(key, Integer.MAX_VALUE) : 0;
	}

	public final float get_float (String key) {
		return m_storage.contains(key) ? m_storage.getFloat(key, Float.MAX_VALUE) : 0f;
	}

	public final long get_long (String key) {
		return m_storage.contains(key) ? m_storage.getLong(key, Long.MAX_VALUE) : 0L;
	}

	public final int get_int (String key, int def) {
		return m_storage.getInt(key, def);
	}

	public final float get_float (String key, float def) {
		return m_storage.getFloat(key, def);
	}

	public final Set get_set (String key) {
		// The set comes back as getStringSet returns it, with no copy made here, so callers must
		// not modify it.
		return m_storage.contains(key) ? m_storage.getStringSet(key, null) : Collections.EMPTY_SET;
	}

	public final Set get_set (String key, Set def) {
		return m_storage.contains(key) ? m_storage.getStringSet(key, null) : def;
	}

	public final boolean set_contains (String key, String value) {
		if (m_storage.contains(key)) {
			Set<String> set = m_storage.getStringSet(key, null);
			// A missing key or a null set both give false.
			return set != null ? set.contains(value) : false;
		}
		return false;
	}

	protected final int zerr (int type, String msg) {
		// Passes the set's name with the level and message, and returns whatever util._zerr
		// returns.
		return util._zerr(m_name, type, msg);
	}
}
