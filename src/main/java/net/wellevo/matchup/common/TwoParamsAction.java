/*
 * Callback receiving two typed values on success.
 */
package net.wellevo.matchup.common;

public abstract class TwoParamsAction<T, S> {
    public abstract void onSuccess(T arg1, S args2);
}
