// Stands in for the SignalR Java client's microsoft.aspnet.signalr.client.SignalRFuture: the result of start()
// and of a hub invoke, with done() callbacks (run on the thread that completes it, or at once when done).
package microsoft.aspnet.signalr.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SignalRFuture<V> implements Future<V> {

    private final CountDownLatch latch = new CountDownLatch(1);
    private final List<Action<V>> doneActions = new ArrayList<Action<V>>();
    private V result;
    private Throwable error;
    private boolean cancelled;

    public SignalRFuture<V> done(Action<V> action) {
        synchronized (this) {
            if (latch.getCount() > 0) {
                doneActions.add(action);
                return this;
            }
        }
        if (error == null && !cancelled)
            runAction(action);
        return this;
    }

    public void setResult(V value) {
        List<Action<V>> actions;
        synchronized (this) {
            if (latch.getCount() == 0)
                return;
            result = value;
            latch.countDown();
            actions = new ArrayList<Action<V>>(doneActions);
        }
        for (Action<V> a : actions)
            runAction(a);
    }

    /**
     * No error callbacks run, and there is no onError to register any, unlike the real future,
     * whose triggerError calls those handlers.
     */
    public void triggerError(Throwable t) {
        synchronized (this) {
            if (latch.getCount() == 0)
                return;
            error = t;
            latch.countDown();
        }
    }

    private void runAction(Action<V> action) {
        try {
            action.run(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            if (latch.getCount() == 0)
                return false;
            cancelled = true;
            latch.countDown();
            return true;
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return latch.getCount() == 0;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        latch.await();
        return outcome();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!latch.await(timeout, unit))
            throw new TimeoutException();
        return outcome();
    }

    private V outcome() throws ExecutionException {
        if (cancelled)
            throw new CancellationException();
        if (error != null)
            throw new ExecutionException(error);
        return result;
    }
}
