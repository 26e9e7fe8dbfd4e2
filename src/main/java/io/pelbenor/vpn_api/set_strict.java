/*
 * Converts typed keys to the names that the name-based accessors of set expect, checking each key
 * along the way. Every accessor here is final and goes through name, so no typed call can skip the
 * check. Subclasses only declare their keys and supply resolve_key.
 */
package io.pelbenor.vpn_api;

import android.content.Context;

/**
 * A settings store whose accessors take the store's own typed keys (conf.key, ram.key, state.key)
 * instead of bare names. A key is accepted only if resolve_key maps its name back to that very
 * key, so a key of another store, or an unregistered one, throws IllegalArgumentException.
 */
abstract class set_strict extends set
{
    /**
     * An empty abstract type that store users can extend in place of set.listener.
     */
    public abstract static class listener implements set.listener { }

    set_strict(Context context, String name) { super(context, name); }

    /**
     * Returns the key registered under name, or null for a name this store does not know.
     */
    protected abstract Object resolve_key(String name);

    /**
     * The check is by identity, so a key of another store with the same name fails because
     * resolve_key returns this store's own object. A null key fails as the name "null".
     */
    private String name(Object key)
    {
        String name = String.valueOf(key);
        if (key==null || resolve_key(name)!=key)
            throw new IllegalArgumentException("'"+name+"' is not a key of "+m_name);
        return name;
    }

    public final String get_str(Object key) { return get_str(name(key)); }
    public final boolean get_bool(Object key) { return get_bool(name(key)); }
    public final boolean get_bool(Object key, boolean def) { return get_bool(name(key), def); }
    public final long get_long(Object key) { return get_long(name(key)); }
    public final float get_float(Object key, float def) { return get_float(name(key), def); }
    public final void del(Object key) { del(name(key)); }
    public final void set(Object key, String value) { set(name(key), value); }
    public final void set(Object key, boolean value) { set(name(key), value); }
    public final void set(Object key, int value) { set(name(key), value); }
    public final void set(Object key, long value) { set(name(key), value); }
    public final void set(Object key, float value) { set(name(key), value); }
}
