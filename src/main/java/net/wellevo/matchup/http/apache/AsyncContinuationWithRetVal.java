/*
 * Base continuation step: startWith does nothing, and continueWith returns its input cast
 * unchecked to R.
 */
package net.wellevo.matchup.http.apache;

public class AsyncContinuationWithRetVal<T, R> {
    public void startWith(Object context)
    {
    }

    public R continueWith(Object context, T obj)
    {
        return (R)obj;
    }
}
