/*
 * Queues and animates short-lived message views over an activity. show and cancel hop to the main
 * thread through runOnMain. The static queue, shared by all croutons of all activities, holds the
 * one on screen at its head, followed by the waiting ones. displayNext puts the head on screen
 * with addToView, a delayed hideRunnable takes it off through hide, and hide calls displayNext so
 * the next one starts.
 */
package net.wellevo.matchup.libs.crouton;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * A message view that slides in at the top of a view group of an activity, stays for its style's
 * duration and slides out again. Croutons are shown one at a time, in the order show() was
 * called; at most setMaxCroutons of them wait or show at once, the oldest waiting ones being
 * dropped first.
 */
public final class Crouton {
    private static final int ANIMATION_DURATION = 300;
    /**
     * Bound to the main looper, so every posted runnable and timer touches the queue and the views
     * on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final LinkedList<Crouton> queue = new LinkedList<Crouton>();
    private static int maxCroutons = Integer.MAX_VALUE;

    private final Activity activity;
    private final View view;
    private final ViewGroup viewGroup;
    private int durationInMilliseconds = 3000;
    /**
     * True from addToView until hide. It tells the crouton on screen apart from those still
     * queued.
     */
    private boolean showing;

    /**
     * One runnable per crouton, so removeCallbacks in hide cancels exactly this crouton's timer.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide(true);
        }
    };

    public Crouton(Activity activity, View view, ViewGroup viewGroup) {
        this.activity = activity;
        this.view = view;
        this.viewGroup = viewGroup;
    }

    public static void setMaxCroutons(int max) {
        // Values below 1, including 0 and negatives, become 1.
        maxCroutons = Math.max(1, max);
    }

    /**
     * Shows the text on a coloured strip over the activity's content.
     */
    public static void showText(Activity activity, CharSequence text, Style style) {
        if (activity == null)
            return;
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundColor(style.backgroundColorValue);
        // The group is the activity's content frame, so the message lies over the whole layout.
        Crouton crouton = new Crouton(activity, textView, (ViewGroup) activity.findViewById(android.R.id.content));
        crouton.durationInMilliseconds = style.durationInMilliseconds;
        crouton.show();
    }

    public void show() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A crouton that is already queued or on screen is not queued twice, and one
                // without a group is dropped.
                if (queue.contains(Crouton.this) || viewGroup == null)
                    return;
                // Drops the oldest croutons that are still waiting (never the one on screen).
                while (queue.size() >= maxCroutons) {
                    // Skips the head when it is on screen. Example: with max 2 and a queue of [A
                    // on screen, B waiting], showing C removes B and gives [A, C]. With max 1 and
                    // only A on screen the loop breaks, so the queue can exceed the cap by one.
                    int index = queue.getFirst().showing ? 1 : 0;
                    if (index >= queue.size())
                        break;
                    queue.remove(index);
                }
                queue.add(Crouton.this);
                displayNext();
            }
        });
    }

    /**
     * Removes the crouton at once, whether it is on screen or still waiting.
     */
    public void cancel() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                hide(false);
            }
        });
    }

    private static void displayNext() {
        while (!queue.isEmpty()) {
            Crouton next = queue.getFirst();
            if (next.showing)
                return;
            // Croutons of finishing activities are discarded without being shown, and the loop
            // moves on to the next.
            if (next.activity == null || next.activity.isFinishing()) {
                queue.removeFirst();
                continue;
            }
            next.addToView();
            return;
        }
    }

    private void addToView() {
        // Detaches the view from an earlier parent, since addView throws for a view that already
        // has one, e.g. when a crouton is shown again.
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        ViewGroup target = viewGroup;
        // Only a frame can lay the message over what it holds; a frame inside a linear layout
        // (a placeholder added after the window's full-height content) gets no room. Those go
        // over the activity's content frame instead.
        if (!(target instanceof FrameLayout) || target.getParent() instanceof LinearLayout) {
            View content = activity.findViewById(android.R.id.content);
            if (content instanceof FrameLayout)
                target = (ViewGroup) content;
        }
        // In a frame the message sits at the top, over the other children. Any other group gets it
        // as its first child, which pushes the rest down.
        if (target instanceof FrameLayout) {
            target.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        } else {
            target.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        showing = true;
        view.startAnimation(slide(-1f, 0f));
        // The delay adds the slide-in time, so the message stays fully visible for the whole style
        // duration.
        handler.postDelayed(hideRunnable, durationInMilliseconds + ANIMATION_DURATION);
    }

    private void hide(boolean animate) {
        handler.removeCallbacks(hideRunnable);
        // A crouton that is no longer queued was already hidden or never shown, so a second hide
        // or cancel does nothing.
        if (!queue.remove(this))
            return;
        if (showing) {
            showing = false;
            if (animate) {
                Animation out = slide(0f, -1f);
                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removed on the next frame: removing a view inside its own animation
                        // callback is not allowed while the parent is drawing.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeFromParent();
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(out);
            } else {
                // Clearing the animation drops the kept fill-after position before the view is
                // taken out at once.
                view.clearAnimation();
                removeFromParent();
            }
        }
        // The next crouton starts right away, while this one is still sliding out.
        displayNext();
    }

    private void removeFromParent() {
        // The showing check stops a removal posted by an earlier hide from taking away a crouton
        // that was shown again in the meantime.
        if (!showing && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    private static Animation slide(float fromY, float toY) {
        // Offsets are fractions of the view's own height: -1 is one full height above its place,
        // and 0 is its place.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(ANIMATION_DURATION);
        // Keeps the view at its end position after the animation, so a slid-out view stays hidden
        // until it is removed.
        animation.setFillAfter(true);
        return animation;
    }

    private static void runOnMain(Runnable runnable) {
        // Runs at once on the main thread, which keeps the order of calls there. Other threads
        // post to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            handler.post(runnable);
    }
}
