/*
 * Callback base whose lifecycle hooks all do nothing, so subclasses override only the events they
 * handle; each hook receives the caller's context object.
 */
package net.wellevo.matchup.http.apache;

public class AsyncCallback<T> {
    public void onBeforeRun(Object context)
    {

    }

    public void onSuccess(Object context, T result)
    {

    }

    public void onError(Object context, Exception error)
    {

    }

    public void onComplete(Object context)
    {

    }

    public void onProgress(Object context, Integer progress)
    {

    }

    public void onCancel(Object context)
    {

    }
}
