/*
 * Runs once per process: it publishes the application context to ContextProvider and reports
 * creation to the analytics agent. The transition timer methods are meant to be called in pairs. A
 * pausing activity calls startActivityTransitionTimer and the next resuming one calls
 * stopActivityTransitionTimer. Only if no stop arrives within the given time does the action run.
 */
package net.wellevo.matchup.activities;

import android.app.Application;

import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.viewmodels.ContextProvider;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The app's Application: sets the application context and tells the analytics agents that the
 * app was created. It also keeps the activity transition timer: an activity that pauses starts
 * it, the next activity that resumes stops it, and if none does in time its action runs.
 */
public class MatchupApplication extends Application {

    /**
     * At most one timer is pending. It is null when none is scheduled. The field is guarded by the
     * two synchronized methods, since the timer's own thread and the UI thread both reach it.
     */
    private Timer mActivityTransitionTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        ContextProvider.setApplicationContext(getApplicationContext());
        AnalyticsAgent.getInstance().onApplicationCreated(this);
    }

    public synchronized void startActivityTransitionTimer(long maxTransitionTimeMs, final Action action) {
        // Cancelling first means a second start replaces the earlier timer, so only the newest
        // action can fire.
        stopActivityTransitionTimer();
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, not the main thread, and passes null as
                // the argument.
                action.perform(null);
            }
        }, maxTransitionTimeMs);
    }

    public synchronized void stopActivityTransitionTimer() {
        if (mActivityTransitionTimer != null) {
            // cancel drops the task if it has not run yet. Clearing the field makes a repeated
            // stop a no-op.
            mActivityTransitionTimer.cancel();
            mActivityTransitionTimer = null;
        }
    }
}
