/*
 * Drives a tray view that the user drags across a container of drop targets, and animates it to an
 * anchor or back to its source when the drag ends. One shared instance holds the dragged root
 * view, its current layout params, a saved default params object used as the start point for size
 * interpolation, and flags that gate touch handling. Touch events enter through dragTray.
 * Depending on the event it moves the tray directly, asks drop views whether they would capture
 * it, or starts one of three timer-driven animations. schedule tracks one task at a time in
 * mCurrentTimeTask and cancels the previous one before starting the next. dragTray only acts once
 * setMainView, setRootLayout and setRootLayoutParams have run and the handler is touchable.
 */
package net.wellevo.matchup.dragdrop;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.activities.controls.SquareImageButton;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.DropCustomAction;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class DragDropViewHandler extends ViewModelBase {
    private static final int TRAY_CROP_FRACTION = 1000;
    private static final int TRAY_MOVEMENT_REGION_FRACTION = 6;
    /**
     * Size in dp that the tray is resized to as it settles on its anchor point.
     */
    public static final int USER_DIM_X_DP = 120;
    public static final int USER_DIM_Y_DP = 120;
    /**
     * Used as the timer period in milliseconds, so a frame is scheduled roughly every 15 ms.
     */
    public static final int ANIMATION_FRAME_RATE = 15;

    private View mRootLayout;
    private AbsoluteLayout.LayoutParams mRootLayoutParams;
    private TrayAnimationTimerTask mTrayTimerTask;
    private NavigateAnimationTimerTask mNavigateAnimationTimerTask;
    private ReturnToTrayAnimationTimerTask mReturnToTrayAnimationTimer;
    private Timer mTrayAnimationTimer;
    /**
     * The task most recently passed to schedule; cleared again by the 500 ms timeout that schedule
     * posts.
     */
    private TimerTask mCurrentTimeTask;

    /**
     * The center is the tray's destination when it is anchored to center; baseX and baseY are the
     * destination otherwise.
     */
    private int centerX;
    private int centerY;
    private int baseX;
    private int baseY;
    private float rootLayoutAngle;
    private View fromView;
    private ViewGroup mainView;
    private TextView mainViewText;
    /**
     * Offset of mainView, subtracted from incoming touch coordinates so positions are expressed
     * relative to mainView.
     */
    private Point mainViewDiff;
    /**
     * Start geometry for the size and alpha interpolation; the animation end handlers rewrite its
     * fields in place to the final geometry.
     */
    private AbsoluteLayout.LayoutParams mDefaultLayoutParams;
    /**
     * Bound to the Looper of the thread that built the instance; timer frames post their layout
     * work here instead of touching views on the Timer thread.
     */
    private Handler mAnimationHandler = new Handler();
    private boolean isAnchoredToCenter;
    private boolean isActive;
    private boolean isTouchable;
    private boolean isFinishing;
    private String userId;
    private ViewModelBase sourceViewModel;
    private DropCustomAction customDropViewAction;
    private Func<Integer> customDropViewResource;
    /**
     * Holder idiom: the instance is created when getInstance first loads this class, and
     * resetInstance swaps in a fresh one while older references keep the old object.
     */
    private static class InstanceHolder {
        public static DragDropViewHandler instance = new DragDropViewHandler();
    }

    private DragDropViewHandler() {
    }

    public static DragDropViewHandler getInstance() {
        return InstanceHolder.instance;
    }

    public static void resetInstance() {
        InstanceHolder.instance = new DragDropViewHandler();
    }

    /**
     * Returns the direction of the vector in degrees, normalized to 0 up to but not including 360;
     * for example (0, -1) gives atan2 = -90, which becomes 270.
     */
    public static float getAngle(Point target) {
        float angle = (float) Math.toDegrees(Math.atan2(target.y, target.x));

        if (angle < 0) {
            angle += 360;
        }

        return angle;
    }

    public ViewGroup getMainView() {
        return mainView;
    }

    public TextView getMainViewText() {
        return mainViewText;
    }

    /**
     * Only runs when the current activity is a MainActivity: it empties the container, fades it in
     * over 500 ms, and records its offset for later touch conversion. It also clears isFinishing
     * so a new drag is accepted.
     */
    public void setMainView() {
        if (ContextProvider.getActivityContext() instanceof MainActivity) {
            mainView = (ViewGroup) ContextProvider.getActivityContext().findViewById(R.id.mainView);
            mainViewText = (TextView) ContextProvider.getActivityContext().findViewById(R.id.mainViewText);
            mainView.removeAllViews();
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            anim.setFillAfter(true);
            mainView.startAnimation(anim);
            mainViewDiff = ViewPositionHelper.getDiff(mainView);
            isFinishing = false;
        }
    }

    public View getRootLayout() {
        return mRootLayout;
    }

    public void setRootLayout(View rootLayout) {
        this.mRootLayout = rootLayout;
    }

    public int getBaseX() {
        return baseX;
    }

    public void setBaseX(int baseX) {
        this.baseX = baseX;
    }

    public int getBaseY() {
        return baseY;
    }

    public void setBaseY(int baseY) {
        this.baseY = baseY;
    }

    public AbsoluteLayout.LayoutParams getRootLayoutParams() {
        return mRootLayoutParams;
    }

    /**
     * Both fields end up pointing at the same object until updateRootViewPositionExplicit replaces
     * mRootLayoutParams with a new one.
     */
    public void setRootLayoutParams(AbsoluteLayout.LayoutParams rootLayoutParams) {
        this.mDefaultLayoutParams = rootLayoutParams;
        this.mRootLayoutParams = rootLayoutParams;
    }

    public int getCenterX() {
        return centerX;
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public void setCenterY(int centerY) {
        this.centerY = centerY;
    }

    public View getFromView() {
        return fromView;
    }

    public void setFromView(View fromView) {
        this.fromView = fromView;
    }

    public void setIsAnchoredToCenter(boolean anchoredToCenter) {
        isAnchoredToCenter = anchoredToCenter;
    }

    public boolean isAnchoredToCenter() {
        return isAnchoredToCenter;
    }

    public void setAnchoredToCenter(boolean anchoredToCenter) {
        isAnchoredToCenter = anchoredToCenter;
    }

    /**
     * Returns the first direct child DropView that reports itself coerced, or null when none does
     * or the container is empty.
     */
    public DropView getCoercedDropView() {
        DropView view = null;
        for (int i = 0; i < getMainView().getChildCount(); i++) {
            View v = getMainView().getChildAt(i);
            if (v instanceof DropView && ((DropView) v).getIsCoerced()) {
                view = (DropView) v;
                break;
            }
        }

        return view;
    }
    /**
     * Reports inactive whenever the container has no children, regardless of the stored flag.
     */
    public boolean getIsActive() {
        return getMainView().getChildCount() > 0 && isActive;
    }

    /**
     * Listeners receive both the previous and new value under the "isActive" property name.
     */
    public void setIsActive(boolean active) {
        Boolean wasActive = isActive;
        isActive = active;
        firePropertyChange("isActive", wasActive, active);
    }

    public boolean isTouchable() {
        return isTouchable;
    }

    public void setTouchable(boolean touchable) {
        isTouchable = touchable;
    }

    public void setIsFinishing(boolean finishing) {
        this.isFinishing = finishing;
    }

    public boolean isFinishing() {
        return isFinishing;
    }

    public void setFinishing(boolean finishing) {
        isFinishing = finishing;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ViewModelBase getSourceViewModel() {
        return sourceViewModel;
    }

    public void setSourceViewModel(ViewModelBase sourceViewModel) {
        this.sourceViewModel = sourceViewModel;
    }

    public DropCustomAction getCustomDropViewAction() {
        return customDropViewAction;
    }

    public void setCustomDropViewAction(DropCustomAction customDropViewAction) {
        this.customDropViewAction = customDropViewAction;
    }

    /**
     * Starts the tray animation that pulls the root view toward its anchor.
     */
    public void Initialize() {
        schedule(mTrayTimerTask = new TrayAnimationTimerTask(), 0, ANIMATION_FRAME_RATE);
    }

    /**
     * Cancels the tracked task, then runs the new one on a fresh Timer with fixed-delay
     * repetition. Every task started here is forced to stop 500 ms later, so each animation has at
     * most half a second to reach its target.
     */
    private void schedule(TimerTask mTrayTimerTask, int delay, int animationFrameRate) {
        if (mCurrentTimeTask != null) {
            mCurrentTimeTask.cancel();
        }

        mCurrentTimeTask = mTrayTimerTask;
        final TimerTask finalTimerTask = mTrayTimerTask;

        mTrayAnimationTimer = new Timer();
        mTrayAnimationTimer.schedule(mTrayTimerTask, delay, animationFrameRate);

        // cancel the animation timer after half a second just in case
        ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {
            @Override
            public void run() {
                // TrayAnimationTimerTask overrides cancel, so when that task is the one stopped
                // here, its finishing setup (default geometry, full alpha, active flag) runs too.
                finalTimerTask.cancel();
                mCurrentTimeTask = null;
            }
        }, 500);
    }

    /**
     * Moves the tray to (x, y) unless a drop view captures it first. On a normal move it also
     * records the tray's angle from center and lets every DropView follow the new position.
     */
    private void updateRootViewPosition(int x, int y) {
        for (int i = 0; i < getMainView().getChildCount(); i++) {
            View v = getMainView().getChildAt(i);
            if (v instanceof DropView) {
                // The first DropView whose coerceTray returns true takes over, and the tray itself
                // is left where it was.
                if (((DropView) v).coerceTray(x, y)) {
                    return;
                }
            }
        }

        updateRootViewPositionExplicit(x, y);
        updateRootViewAngle(x, y);
        forEachDragDropView(new Action<DropViewBase>() {
            @Override
            public void perform(DropViewBase dropView) {
                if (dropView instanceof DropView) {
                    ((DropView) dropView).dragTray(mRootLayoutParams.x, mRootLayoutParams.y);
                }
            }
        });
    }

    /**
     * Angle of the tray's position relative to the center point, using getAngle's 0 to 360 range.
     */
    private void updateRootViewAngle(int x, int y) {
        rootLayoutAngle = getAngle(new Point(x - DragDropViewHandler.getInstance().getCenterX(), y -  DragDropViewHandler.getInstance().getCenterY()));
    }


    /**
     * A new params object is built each call, so after the first update mRootLayoutParams no
     * longer shares fields with mDefaultLayoutParams.
     */
    public void updateRootViewPositionExplicit(int w, int h, int x, int y) {
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(w, h, x, y);
        mRootLayoutParams = params;
        mRootLayout.setLayoutParams(params);
    }

    private void updateRootViewPositionExplicit(int x, int y) {
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(mRootLayoutParams.width, mRootLayoutParams.height, x, y);
        mRootLayoutParams = params;
        mRootLayout.setLayoutParams(params);
    }

    /**
     * Stops any view animation and drops the bitmap; the root view is cast to SquareImageButton,
     * so it must be one.
     */
    public void onDestroy() {
        if(mRootLayout != null) {
            mRootLayout.clearAnimation();
            ((SquareImageButton)mRootLayout).setImageBitmap(null);
        }
    }

    /**
     * Ignored while no params are set, while a finish animation is under way, or when touch is
     * disabled. Coordinates are made relative to mainView and then shifted so the tray's center
     * sits under the finger.
     */
    public void dragTray(int action, int x, int y) {
        if (mRootLayoutParams != null && !isFinishing && isTouchable) {
            int relX = x - mainViewDiff.x;
            int relY = y - mainViewDiff.y;
            int newX, newY;
            switch (action) {
                // Only an anchored tray reacts to a press, and only to presses outside its own hit
                // rectangle. It animates toward the press if some drop view would capture the tray
                // there; otherwise it ends the drag.
                case MotionEvent.ACTION_DOWN:
                    // we've touched the drop view tray and we're not intending to close it
                    if (isAnchoredToCenter()) {
                        boolean shouldDragAndDrop = false;
                        // Centers the tray on the touch, for example relX 500 with a default width
                        // of 240 gives newX 380.
                        newX = relX - mDefaultLayoutParams.width / 2;
                        newY = relY - mDefaultLayoutParams.height / 2;
                        Rect rect = new Rect();
                        mRootLayout.getHitRect(rect);
                        // only navigate if the touch lies outside the root layout
                        if (!rect.contains(relX, relY)) {

                            // Every drop view is asked, with no early exit; a single positive
                            // answer is enough.
                            for (int i = 0; i < getMainView().getChildCount(); i++) {
                                View v = getMainView().getChildAt(i);
                                if (v instanceof DropView) {
                                    if (((DropView) v).wouldCoerce(newX, newY)) {
                                        shouldDragAndDrop = true;
                                    }
                                }
                            }

                            if (shouldDragAndDrop) {
                                schedule(mNavigateAnimationTimerTask = new NavigateAnimationTimerTask(newX, newY), 0, ANIMATION_FRAME_RATE);
                            }
                            else {
                                finishDragDrop();
                            }
                        }
                    }
                    break;
                // An anchored tray that no drop view has captured springs back to its anchor;
                // every other release or cancel ends the drag.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // we've let go of the rootLayout tray which we didn't intend to close, or it was cancelled
                    if (isAnchoredToCenter() && getCoercedDropView() == null) {
                        schedule(mTrayTimerTask = new TrayAnimationTimerTask(), 0, ANIMATION_FRAME_RATE);
                    }
                    else {
                        finishDragDrop();
                    }
                    break;
                // When the tray is not anchored, the running animation is cancelled so the finger
                // takes over. When it is anchored and the anchor animation is running, the move is
                // ignored.
                case MotionEvent.ACTION_MOVE:

                    if (mCurrentTimeTask != null && !isAnchoredToCenter()) {
                        mCurrentTimeTask.cancel();
                    }

                    if (mCurrentTimeTask instanceof TrayAnimationTimerTask && isAnchoredToCenter())
                        break;
                    newX = relX - (mDefaultLayoutParams.width / 2);
                    newY = relY - (mDefaultLayoutParams.height / 2);

                    updateRootViewPosition(newX, newY);

                    break;
            }
        }
    }

    /**
     * Blocks further touches, then either hands control to the capturing drop view or animates the
     * tray back to the view it came from. In that second case the current position is saved as the
     * start geometry first.
     */
    public void finishDragDrop(){
        setIsFinishing(true);

        DropView dropView = getCoercedDropView();
        if (dropView == null) {
            setRootLayoutParams(mRootLayoutParams);
            schedule(mReturnToTrayAnimationTimer = new ReturnToTrayAnimationTimerTask(), 0, ANIMATION_FRAME_RATE);
        }
        else {
            dropView.finish();
        }
    }

    /**
     * Always takes the return path of finishDragDrop, even when a drop view has captured the tray.
     */
    public void cancelDragDrop() {
        setIsFinishing(true);
        setRootLayoutParams(mRootLayoutParams);
        schedule(mReturnToTrayAnimationTimer = new ReturnToTrayAnimationTimerTask(), 0, ANIMATION_FRAME_RATE);
    }

    /**
     * Visits only direct children of mainView that are DropViewBase instances.
     */
    public void forEachDragDropView(Action<DropViewBase> action) {
        for (int i = 0; i < getMainView().getChildCount(); i++) {
            View v = getMainView().getChildAt(i);
            if (v instanceof DropViewBase) {
                action.perform((DropViewBase) v);
            }
        }
    }

    /**
     * Pulls the tray toward the center or base point, growing or shrinking it to the fixed user
     * size and fading drop views in.
     */
    private class TrayAnimationTimerTask extends TimerTask {
        public TrayAnimationTimerTask() { }

        @Override
        public boolean cancel() {
            if (mTrayTimerTask != null) {
                mTrayTimerTask = null;
            }
            mDefaultLayoutParams.width = Utils.dpToPixels(USER_DIM_X_DP, ContextProvider.getActivityContext().getResources());
            mDefaultLayoutParams.height = Utils.dpToPixels(USER_DIM_Y_DP, ContextProvider.getActivityContext().getResources());
            mDefaultLayoutParams.x = mDestX - mDefaultLayoutParams.width / 2;
            mDefaultLayoutParams.y = mDestY - mDefaultLayoutParams.height / 2;

            forEachDragDropView(new Action<DropViewBase>() {
                @Override
                public void perform(DropViewBase dropView) {
                    dropView.getChildAt(0).setAlpha(1f);
                    dropView.setEnabled(true);
                }
            });

            setIsActive(true);

            return super.cancel();
        }

        /**
         * Evaluated when the task is constructed, so a later change to anchoring or center does
         * not move an animation already running.
         */
        int mDestX = isAnchoredToCenter() ? getCenterX() : getBaseX();
        int mDestY = isAnchoredToCenter() ? getCenterY() : getBaseY();

        @Override
        public void run() {
            mAnimationHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each frame covers one third of the remaining distance with integer math: x
                    // 300 toward 0 goes 200, 133, 88, 58, and so on.
                    int newX = (mRootLayoutParams.x - mDestX) * 2 / 3 + mDestX;
                    int newY = (mRootLayoutParams.y - mDestY) * 2 / 3 + mDestY;

                    // Progress from the start x to the destination: 0 at the start, 1 on arrival;
                    // with start 300, destination 0 and newX 200 it is 1 - 200/300, about 0.33.
                    float frac = 1.0f - Math.abs(((float) newX - mDestX)) / Math.abs(mDefaultLayoutParams.x - mDestX);

                    // Linear blend from the start size toward the user size by the same progress
                    // value.
                    int newWidth = (int) (Utils.dpToPixels(USER_DIM_X_DP, ContextProvider.getActivityContext().getResources()) * frac + ( 1.0f - frac) * mDefaultLayoutParams.width);
                    int newHeight = (int) (Utils.dpToPixels(USER_DIM_Y_DP, ContextProvider.getActivityContext().getResources()) * frac + (1.0f - frac) * mDefaultLayoutParams.height);

                    updateRootViewPositionExplicit(newWidth, newHeight, newX, newY);

                    forEachDragDropView(new Action<DropViewBase>() {
                        @Override
                        public void perform(DropViewBase dropView) {
                            dropView.getChildAt(0).setAlpha(frac);
                        }
                    });

                    // Within 2 pixels on both axes counts as arrived; a gap of 2 or 3 pixels
                    // always shrinks to 1, so this is reached.
                    if (Math.abs(mRootLayoutParams.x - mDestX) < 2 && Math.abs(mRootLayoutParams.y - mDestY) < 2) {
                        cancel();
                    }
                }
            });
        }
    }

    /**
     * Moves the tray toward a pressed point, letting drop views capture it along the way.
     */
    private class NavigateAnimationTimerTask extends TimerTask {
        int mDestX;
        int mDestY;

        public NavigateAnimationTimerTask(int x, int y) {
            this.mDestX = x;
            this.mDestY = y;
        }

        @Override
        public void run() {
            mAnimationHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Once the field is cleared, frames that were already posted do nothing.
                    if(mNavigateAnimationTimerTask != null) {
                        // Halves the remaining gap each frame: 0 toward 100 goes 50, 75, 87, 93,
                        // and so on. With no distance check, the task stops only on capture or
                        // when cancelled from outside.
                        int newX = (mRootLayoutParams.x + mDestX) / 2;
                        int newY = (mRootLayoutParams.y + mDestY) / 2;

                        updateRootViewPosition(newX, newY);

                        // Capture ends the navigation and hands off to finishDragDrop, which lets
                        // the captured view finish.
                        if (getCoercedDropView() != null) {
                            cancel();
                            if (mNavigateAnimationTimerTask != null) {
                                mNavigateAnimationTimerTask.cancel();
                                mNavigateAnimationTimerTask = null;
                            }
                            finishDragDrop();
                        }
                    }
                }
            });
        }
    }

    /**
     * Animates the tray back to the view the drag started from, shrinking it to that view's size
     * and fading drop views out.
     */
    private class ReturnToTrayAnimationTimerTask extends TimerTask {
        int mDestX;
        int mDestY;

        public ReturnToTrayAnimationTimerTask() {
            // Destination taken from fromView's position at construction; fromView must be set
            // before a drag is finished or cancelled.
            Point p = ViewPositionHelper.getRelativePosition(getFromView());
            mDestX = p.x;
            mDestY = p.y;
        }

        @Override
        public void run() {
            mAnimationHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mReturnToTrayAnimationTimer != null) {
                        // Same one-third-per-frame approach as the tray animation.
                        int newX = (mRootLayoutParams.x - mDestX) * 2 / 3 + mDestX;
                        int newY = (mRootLayoutParams.y - mDestY) * 2 / 3 + mDestY;

                        // avoid divide by 0
                        float frac = 1.0f - Math.abs(((float)newX - mDestX)) / Math.abs(mDefaultLayoutParams.x - mDestX);

                        // Blends from the start size toward fromView's current size as progress
                        // rises.
                        int newWidth = (int) (getFromView().getWidth() * frac + (1.0f - frac) * mDefaultLayoutParams.width);
                        int newHeight = (int) (getFromView().getHeight() * frac + (1.0f - frac) * mDefaultLayoutParams.height);

                        updateRootViewPositionExplicit(newWidth, newHeight, newX, newY);

                        forEachDragDropView(new Action<DropViewBase>() {
                            @Override
                            public void perform(DropViewBase dropView) {
                                // Drop views fade out as the tray nears its source, the inverse of
                                // the tray animation.
                                dropView.getChildAt(0).setAlpha(1 - frac);
                            }
                        });

                        // On arrival the task stops and clears its field so queued frames are
                        // ignored. The start geometry is set to fromView's size centered on the
                        // destination and drop views are hidden completely.
                        if (Math.abs(mRootLayoutParams.x - mDestX) < 2 && Math.abs(mRootLayoutParams.y - mDestY) < 2) {
                            cancel();
                            if (mReturnToTrayAnimationTimer != null) {
                                mReturnToTrayAnimationTimer.cancel();
                                mReturnToTrayAnimationTimer = null;
                            }
                            mDefaultLayoutParams.width = getFromView().getWidth();
                            mDefaultLayoutParams.height = getFromView().getHeight();
                            mDefaultLayoutParams.x = mDestX - mDefaultLayoutParams.width / 2;
                            mDefaultLayoutParams.y = mDestY - mDefaultLayoutParams.height / 2;

                            forEachDragDropView(new Action<DropViewBase>() {
                                @Override
                                public void perform(DropViewBase dropView) {
                                    dropView.getChildAt(0).setAlpha(0);
                                }
                            });

                            // Control passes to DragDropHelper only after the tray has fully
                            // returned.
                            DragDropHelper.FinishDragDrop();
                        }
                    }
                }
            });
        }
    }
}
