/*
 * Moves a view inside a RelativeLayout from a background thread, stepping its top and right
 * margins toward new values about every 50 ms. Each step is posted to the activity's UI thread,
 * which applies the interpolated margins. Interrupting the thread stops the loop and also keeps
 * steps already posted from applying, because the posted code checks this thread's interrupt flag.
 */
package net.wellevo.matchup.helpers;

import android.app.Activity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import java.util.Calendar;

public class MarginAnimation extends Thread {
    final String TAG = "MarginAnimation";
    View mView;
    int mEndTopMargin;
    int mStartTopMargin;
    int mEndRightMargin;
    int mStartRightMargin;
    long mStartTime;
    long mTotalTime;
    Activity mActivity;
    Interpolator  mInterpolator;

    /**
     * The view must already have RelativeLayout params, and totaltime is in milliseconds. The top
     * margin grows by dm and the right margin shrinks by dm, so top 10 and right 50 with dm 30 end
     * at top 40 and right 20.
     */
    public MarginAnimation(Activity activity, View v, int dm, int totaltime, Interpolator interpolator) {
        mView = v;
        mStartTopMargin = ((RelativeLayout.LayoutParams)v.getLayoutParams()).topMargin;
        mEndTopMargin = ((RelativeLayout.LayoutParams)v.getLayoutParams()).topMargin + dm;
        mStartRightMargin = ((RelativeLayout.LayoutParams)v.getLayoutParams()).rightMargin;
        mEndRightMargin = ((RelativeLayout.LayoutParams)v.getLayoutParams()).rightMargin - dm;
        mTotalTime = totaltime;
        mInterpolator = interpolator;
        mActivity = activity;

    }

    public void run() {
        mStartTime = Calendar.getInstance().getTimeInMillis();
        // The loop stops once totaltime has passed, and the end margins are then applied in a
        // final frame.
        while (!isInterrupted() && Calendar.getInstance().getTimeInMillis() - mStartTime < mTotalTime) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isInterrupted()) {
                        long cur_time = Calendar.getInstance().getTimeInMillis();
                        // Fraction of time elapsed: at 100 ms of 200 it is 0.5, so with a linear
                        // interpolator the top margin in the example becomes 10 + 30 × 0.5 = 25.
                        float perc_done = (float) 1.0 * (cur_time - mStartTime) / mTotalTime;
                        int newTopMargin = (int) (1.0F * (float) (mEndTopMargin - mStartTopMargin) * mInterpolator.getInterpolation(perc_done)) + mStartTopMargin;
                        int newRightMargin = (int) (1.0F * (float) (mEndRightMargin - mStartRightMargin) * mInterpolator.getInterpolation(perc_done)) + mStartRightMargin;
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) (mView.getLayoutParams());
                        p.topMargin = newTopMargin;
                        p.rightMargin = newRightMargin;
                        mView.setLayoutParams(p);
                    }
                }
            });
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) { interrupt(); break; }
        }
        if (!isInterrupted()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isInterrupted()) {
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) (mView.getLayoutParams());
                        p.topMargin = mEndTopMargin;
                        p.rightMargin = mEndRightMargin;
                        mView.setLayoutParams(p);
                    }
                }
            });
        }
    }
}
