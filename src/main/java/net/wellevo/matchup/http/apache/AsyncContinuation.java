/*
 * Continuation with matching input and output types that passes the result through unchanged;
 * startWith does nothing.
 */
package net.wellevo.matchup.http.apache;

public class AsyncContinuation<R> extends AsyncContinuationWithRetVal<R, R> {
    public void startWith(Object context)
    {

    }

    public R continueWith(Object context, R result)
    {
        return result;
    }
}
