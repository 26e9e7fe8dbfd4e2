/*
 * Drives one drop target of a drag-and-drop gesture run by the DragDropViewHandler singleton. The
 * handler passes pointer positions to dragTray, which nudges the target's inflated content (child
 * 0) away from the pointer. It also passes them to coerceTray, which snaps the dragged root view
 * onto the target once the pointer is close and releases it when the pointer leaves. While this
 * target holds the root view, the other drop views are told to animateOut, and to animateIn once
 * it is released. finish fades and removes the other targets, moves this one toward the center,
 * shows its chosen image and text, and ends the drag a second later.
 */
package net.wellevo.matchup.dragdrop;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.helpers.MarginAnimator;
import net.wellevo.matchup.helpers.MediaHelper;

/**
 * Base class for the Drop views that the user can drag/coerce to do an action. The view is responsible for the visual feedback
 * of the drag and drop process as well as saving some settings for the name/display of the drop view
 */
public class DropView extends DropViewBase {

    /**
     * Image and text that initChosenView shows during finish; they hold 0 and null until their
     * setters are called.
     */
    private int chosenResource;
    private String chosenText;

    /**
     * True while the dragged root view is snapped onto this target; coerceTray uses it so its snap
     * and release steps run once per entry and once per exit.
     */
    private boolean isCoerced;

    /**
     * When false, dragTray still computes the nudged position but does not apply it to child 0.
     */
    private boolean isInteracting = true;

    public DropView(Context context) {
        super(context);
    }

    public DropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DropView(Context context, AbsoluteLayout.LayoutParams defaultParams) {
        super(context);
        // Starts disabled, so dragTray, wouldCoerce and coerceTray return early until something
        // enables the view.
        this.setEnabled(false);

        View v = LayoutInflater.from(context).inflate(R.layout.dropview, null);

        setDefaultParams(defaultParams);

        // Angle of this target's default position, measured from the handler's center point.
        setDefaultAngle(DragDropViewHandler.getAngle(new Point(defaultParams.x - DragDropViewHandler.getInstance().getCenterX(), defaultParams.y - DragDropViewHandler.getInstance().getCenterY())));

        // The inflated layout becomes child 0, which every getChildAt(0) call in this class relies
        // on, so those methods need a constructor that adds this child.
        this.addView(v, defaultParams);

        // Deferred with post so the scale animation starts from the UI thread's queue after
        // construction instead of inside it.
        post(new Runnable() {
            @Override
            public void run() {
                startAnimations();
            }
        });

    }

    /**
     * Shrinks child 0 to zero scale; coerceTray calls this on every other drop view when this
     * target captures the root view.
     */
    public void animateOut() {
        getChildAt(0).animate().scaleX(0.0f).scaleY(0.0f).setInterpolator(new AccelerateDecelerateInterpolator());
    }

    ;

    /**
     * Returns child 0 to full scale after animateOut; coerceTray calls it on the other targets
     * when the root view leaves a coerced target.
     */
    public void animateIn() {
        getChildAt(0).animate().scaleX(1.0f).scaleY(1.0f).setInterpolator(new AccelerateDecelerateInterpolator());
    }

    ;

    /**
     * Moves child 0 a little away from the pointer. The push grows as the root view comes closer
     * to this target's default position, and the result is clamped to a small box around that
     * position.
     */
    public void dragTray(int x, int y) {

        if (!this.isEnabled()) {
            return;
        }

        int optX = getDefaultParams().x;
        int optY = getDefaultParams().y;

        // dist is the distance from the root view's layout position to this target's default
        // position; totdist is half the main view's diagonal, built from integer halves of its
        // width and height.
        double dist = Math.sqrt(Math.pow(getDefaultParams().x - DragDropViewHandler.getInstance().getRootLayoutParams().x, 2) + Math.pow(getDefaultParams().y - DragDropViewHandler.getInstance().getRootLayoutParams().y, 2));
        double totdist = Math.sqrt(Math.pow(DragDropViewHandler.getInstance().getMainView().getWidth() / 2, 2) + Math.pow(DragDropViewHandler.getInstance().getMainView().getHeight() / 2, 2));

        // Weight that is 1 when the root view sits on the default position and 0.2 at a
        // half-diagonal away; Math.min caps it only from above, so a larger distance gives less
        // than 0.2. Example: dist at half of totdist gives 0.2 + 0.8 * 0.5 = 0.6.
        float alpha = 0.2f + 0.8f * Math.min(1, (float) (1 - dist / totdist));

        // The pointer's offset from center is divided by less as alpha rises, and the compound
        // assignment truncates to int. Example: with alpha 0.6 the x divisor is 20 * 0.4 = 8, so a
        // pointer 80 px right of center moves the target 10 px left; the y divisor is 30 * 0.4 =
        // 12.
        optX -= (x - DragDropViewHandler.getInstance().getCenterX()) / (20 * (1 - alpha));
        optY -= (y - DragDropViewHandler.getInstance().getCenterY()) / (30 * (1 - alpha));

        // Clamps each axis to within dipsToPixels(20) of the default position, whatever the
        // division above produced.
        int newX = Math.max(getDefaultParams().x - MarginAnimator.dipsToPixels(20), Math.min(optX, getDefaultParams().x + MarginAnimator.dipsToPixels(20)));
        int newY = Math.max(getDefaultParams().y - MarginAnimator.dipsToPixels(20), Math.min(optY, getDefaultParams().y + MarginAnimator.dipsToPixels(20)));

        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(getDefaultParams().width, getDefaultParams().height, newX, newY);

        if (isInteracting) {
            getChildAt(0).setLayoutParams(params);
        }
    }

    public void setIsInteracting(boolean isInteracting) {
        this.isInteracting = isInteracting;
    }

    /**
     * Reports whether the pointer lies inside a box of Utils.dpToPixels(40) either side of child
     * 0's current position, without changing any state. It returns false when the view is disabled
     * or canCoerce is false.
     */
    public boolean wouldCoerce(int x, int y) {
        boolean result = false;

        if (!this.isEnabled()) {
            return result;
        }

        if (canCoerce()) {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) getChildAt(0).getLayoutParams();
            if (Math.abs(x - params.x) < Utils.dpToPixels(40, getResources()) && Math.abs(y - params.y) < Utils.dpToPixels(40, getResources())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Snaps the root view onto this target while the pointer is inside a box of
     * Utils.dpToPixels(50) either side of child 0's position, a wider box than wouldCoerce uses,
     * and releases it once the pointer leaves. Returns the resulting isCoerced, or false when the
     * view is disabled or canCoerce is false.
     */
    public boolean coerceTray(int x, int y) {
        boolean result = false;

        if (!this.isEnabled()) {
            return result;
        }

        if (canCoerce()) {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) getChildAt(0).getLayoutParams();
            if (Math.abs(x - params.x) < Utils.dpToPixels(50, getResources()) && Math.abs(y - params.y) < Utils.dpToPixels(50, getResources())) {
                int diff = Utils.dpToPixels(6, getResources());
                // Re-applied on every call while the pointer is inside, so the root view stays
                // pinned to child 0's current position. It is sized to tray_width minus
                // dpToPixels(6) and offset by dpToPixels(4).
                DragDropViewHandler.getInstance().updateRootViewPositionExplicit((int) getResources().getDimension(R.dimen.tray_width) - diff, (int) getResources().getDimension(R.dimen.tray_width) - diff, params.x + Utils.dpToPixels(4, getResources()), params.y + Utils.dpToPixels(4, getResources()));
                // Runs only on entry: it vibrates, stops the root view's and this target's
                // animations, and shrinks every other drop view.
                if (!getIsCoerced() && canCoerce()) {
                    MediaHelper.Vibrate();

                    DragDropViewHandler.getInstance().getRootLayout().clearAnimation();
                    clearAnimations();
                    DragDropViewHandler.getInstance().forEachDragDropView(new Action<DropViewBase>() {

                        @Override
                        public void perform(DropViewBase dropView) {
                            if (dropView != DropView.this) {
                                dropView.animateOut();
                            }

                        }
                    });
                }
                // Set after the entry block, so that block runs once per entry and not on later
                // calls.
                if (!getIsCoerced())
                    setIsCoerced(true);

            } else {
                // On exit from the coerced state, the root view goes back to dpToPixels(120) at
                // the pointer, this target's and the root view's animations restart, and the other
                // targets scale back in.
                if (isCoerced) {
                    DragDropViewHandler.getInstance().updateRootViewPositionExplicit(Utils.dpToPixels(120, getResources()), Utils.dpToPixels(120, getResources()), x, y);
                    startAnimations();

                    DragDropViewHandler.getInstance().getRootLayout().startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scaleroot));

                    setIsCoerced(false);

                    DragDropViewHandler.getInstance().forEachDragDropView(new Action<DropViewBase>() {

                        @Override
                        public void perform(DropViewBase dropView) {
                            if (dropView != DropView.this) {
                                dropView.animateIn();
                            }

                        }
                    });

                }
            }
            result = isCoerced;
        }

        return result;
    }

    /**
     * Hook for subclasses; returning false makes wouldCoerce and coerceTray always return false.
     */
    protected boolean canCoerce() {
        return true;
    }

    /**
     * Subclasses override this and clearAnimations to animate a view other than child 0.
     */
    protected void startAnimations() {
        getChildAt(0).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scale));
    }

    protected void clearAnimations() {
        getChildAt(0).clearAnimation();

    }

    ;

    public boolean getIsCoerced() {
        return isCoerced;
    }

    public void setIsCoerced(boolean coerced) {
        isCoerced = coerced;
    }

    /**
     * Completes a drop on this target. It deactivates the handler, fades out and removes every
     * other drop view, runs animateFinish, shows the chosen image and text with a fade-in, and
     * after 1000 ms clears isCoerced and calls finishDragDrop.
     */
    public void finish() {
        DragDropViewHandler.getInstance().setIsActive(false);

        DragDropViewHandler.getInstance().forEachDragDropView(new Action<DropViewBase>() {

            @Override
            public void perform(final DropViewBase dropView) {
                if (dropView != DropView.this) {
                    // Each other view is removed from the main view only after its fade to alpha 0
                    // ends; the other listener callbacks do nothing.
                    dropView.animate().alpha(0).setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            DragDropViewHandler.getInstance().getMainView().removeView(dropView);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
                    ;
                }

            }
        });


        // Both calls can be overridden, so a subclass can skip the move or show a different image
        // and text.
        animateFinish();


        initChosenView();

        Animation anim_in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        this.findViewById(R.id.imageView).setAnimation(anim_in);


        // The 1000 ms delay outlasts animateFinish's timer, whose ten ticks start 300 ms in and
        // repeat every 30 ms.
        this.postDelayed(new Runnable() {

            @Override
            public void run() {
                setIsCoerced(false);

                DragDropViewHandler.getInstance().finishDragDrop();
            }
        }, 1000);

    }

    protected void initChosenView() {
        ((TextView) this.findViewById(R.id.textView)).setText(chosenText);
        ((ImageView) this.findViewById(R.id.imageView)).setImageResource(this.chosenResource);
    }

    /**
     * Grows the root view and child 0 to 1.5 times their size, slides child 0 to (centerX - w/4,
     * centerY - h/4), and keeps the root view at the same offset from it.
     */
    protected void animateFinish() {
        final AbsoluteLayout.LayoutParams params = ((AbsoluteLayout.LayoutParams) DragDropViewHandler.getInstance().getRootLayoutParams());

        final AbsoluteLayout.LayoutParams dropParams = ((AbsoluteLayout.LayoutParams) this.getChildAt(0).getLayoutParams());

        final int centerY = DragDropViewHandler.getInstance().getCenterY();
        final int centerX = DragDropViewHandler.getInstance().getCenterX();

        final int w = getChildAt(0).getWidth();
        final int h = getChildAt(0).getHeight();

        // A single-element array lets the anonymous classes increment the step counter.
        final int[] step = {0};

        final Timer timer = new Timer();
        // The Timer ticks on its own thread; each tick posts the layout change to the UI thread,
        // where step is read and written.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                DropView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        step[0]++;
                        // frac runs 0.1, 0.2 ... 1.0 over ten ticks; each size is scaled by 1 +
                        // 0.5 * frac and each coordinate is a linear blend. Example: dropParams.x
                        // 100, centerX 540 and w 200 give x = 490 * 0.5 + 100 * 0.5 = 295 at frac
                        // 0.5.
                        float frac = (float) step[0] / 10;
                        DragDropViewHandler.getInstance().updateRootViewPositionExplicit((int) (params.width * (1.0 + 0.5 * frac)), (int) (params.height * (1.0 + 0.5 * frac)), (int) ((centerX - w / 4 + params.x - dropParams.x) * frac + params.x * (1.0f - frac)), (int) ((centerY - h / 4 + params.y - dropParams.y) * frac + params.y * (1.0f - frac)));
                        getChildAt(0).setLayoutParams(new AbsoluteLayout.LayoutParams((int) (dropParams.width * (1.0 + 0.5 * frac)), (int) (dropParams.height * (1.0 + 0.5 * frac)), (int) ((centerX - w / 4) * frac + dropParams.x * (1.0f - frac)), (int) ((centerY - h / 4) * frac + dropParams.y * (1.0f - frac))));
                        // On the tenth tick the timer stops and the final layout becomes the new
                        // default params, so dragTray and later code use the moved position.
                        if (step[0] == 10) {
                            timer.cancel();
                            setDefaultParams((AbsoluteLayout.LayoutParams) getChildAt(0).getLayoutParams());
                            setIsCoerced(false);
                        }
                    }
                });
            }
        }, 300, 30);

    }

    public int getChosenResource() {
        return chosenResource;
    }

    public void setChosenResource(int chosenResource) {
        this.chosenResource = chosenResource;
    }

    public String getChosenText() {
        return chosenText;
    }

    public void setChosenText(String chosenText) {
        this.chosenText = chosenText;
    }

    /**
     * Home position of child 0: dragTray nudges around it, and animateFinish replaces it with the
     * final position.
     */
    private AbsoluteLayout.LayoutParams defaultParams;
    /**
     * Image and text that init shows before any drop.
     */
    private int defaultResource;
    private String defaultText;

    public AbsoluteLayout.LayoutParams getDefaultParams() {
        return defaultParams;
    }

    public void setDefaultParams(AbsoluteLayout.LayoutParams defaultParams) {
        this.defaultParams = defaultParams;
    }

    public int getDefaultResource() {
        return defaultResource;
    }

    public void setDefaultResource(int defaultResource) {
        this.defaultResource = defaultResource;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    /**
     * Shows the default image and text; findViewById searches the children, so the inflated layout
     * must already be added.
     */
    public void init() {
        ((ImageView) this.findViewById(R.id.imageView)).setImageResource(this.getDefaultResource());
        ((TextView) this.findViewById(R.id.textView)).setText(this.getDefaultText());
    }

    private float defaultAngle;

    public void setDefaultAngle(float defaultAngle) {
        this.defaultAngle = defaultAngle;
    }
}
