/*
 * Listener with one no-argument callback, onRunOnUIThread, which implementers fill in.
 */
package net.wellevo.matchup.http.apache;

public interface BlockingOnUIRunnableListener {
    void onRunOnUIThread();
}
