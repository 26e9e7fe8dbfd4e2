package net.wellevo.matchup.common;

/**
 * Supplier of a value, called when it is needed.
 */
public interface Func<T> {
    T get();
}
