/*
 * Holds three process-wide executors built once when the class loads. They differ in size and
 * ordering: a fixed pool, a wide scheduled pool and a strictly serial one. One private factory
 * names and daemonizes the threads of all three. Work on them must not rely on finishing before
 * the process exits.
 */
package net.wellevo.matchup.common;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared background pools. Their threads are daemons, so they never keep the process
 * alive on their own.
 */
public class ThreadHelper {

    /**
     * Read once at class load, so the pool sizes below never follow later changes in the reported
     * core count.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * Background work of the views and services (database reads, image decoding), usually through
     * AsyncTask.executeOnExecutor.
     */
    public static final Executor ExecutorPolicy =
            Executors.newFixedThreadPool(Math.max(2, CPU_COUNT + 1), factory("matchup-worker"));

    /**
     * HTTP requests and other delayed jobs; several can run at once.
     */
    public static final ScheduledExecutorService ScheduledThreadPoolExecutor =
            Executors.newScheduledThreadPool(Math.max(4, CPU_COUNT * 2), factory("matchup-scheduled"));

    /**
     * Delayed jobs that must run one after another, in order.
     */
    public static final ScheduledExecutorService SingleThreadPoolExecutor =
            Executors.newSingleThreadScheduledExecutor(factory("matchup-single"));

    private static ThreadFactory factory(final String name) {
        return new ThreadFactory() {
            // Each pool gets its own counter, so threads are numbered per pool, for example
            // matchup-worker-1 and matchup-worker-2.
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                // Daemon threads let the JVM exit while tasks are still queued or running.
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
