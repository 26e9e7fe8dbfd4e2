/*
 * Wraps the platform android.view.GestureDetector so a single listener serves both the plain and
 * the double-tap gestures. onTouchEvent forwards every event to the platform detector.
 */
package net.wellevo.matchup.helpers.gesture;

import android.view.MotionEvent;

/**
 * Recognises single taps (confirmed, i.e. not the first tap of a double tap), double taps and long
 * presses from the touch events fed to onTouchEvent, using the platform detector. It must be
 * created on a thread with a looper (the UI thread).
 */
public class GestureDetector
{
    /**
     * Joins the two platform listener interfaces so one object can be passed to the constructor
     * for both roles.
     */
    public interface OnGestureListener extends android.view.GestureDetector.OnGestureListener,
            android.view.GestureDetector.OnDoubleTapListener
    {
    }

    /**
     * Answers false to every gesture; override the ones of interest.
     */
    public static class SimpleOnGestureListener extends android.view.GestureDetector.SimpleOnGestureListener
            implements OnGestureListener
    {
    }

    private final android.view.GestureDetector detector;

    public GestureDetector(OnGestureListener listener)
    {
        // With no context the platform falls back to its default touch slop and fling velocities.
        // The null handler makes it post its timers on the current thread's looper.
        detector = new android.view.GestureDetector(null, listener, null);
        detector.setOnDoubleTapListener(listener);
        detector.setIsLongpressEnabled(true);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        return detector.onTouchEvent(event);
    }
}
