/*
 * Drop target that opens a second stage of message choices instead of ending the drag. When
 * coerced it fades out and removes every other drop view, then places an edit option and four
 * one-click message options stacked around the handler's center line. The quick messages come from
 * the shared preferences service, and a timer fades the new options in after they are added.
 * finish only clears the handler's finishing flag, so the drag continues into the new options.
 */
package net.wellevo.matchup.dragdrop;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.helpers.MarginAnimator;
import net.wellevo.matchup.services.ServiceProvider;

public class MessageDropView extends DropView {
    public MessageDropView(Context context, AbsoluteLayout.LayoutParams defaultParams) {
        super(context, defaultParams);
    }

    public MessageDropView(Context context) {
        super(context);
    }

    public MessageDropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageDropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void finish() {
        // Does not call super.finish; clearing the finishing flag leaves the drag-drop session
        // running so one of the options added in setIsCoerced can be chosen.
        DragDropViewHandler.getInstance().setIsFinishing(false);
    }

    private DropView CreateMessageOption(Context context, AbsoluteLayout.LayoutParams layoutParams, String commonMsg) {
        // A message starting with the six-character prefix "Image_" becomes an image option with
        // the prefix stripped, e.g. "Image_abc" gives "abc", with "Hi" as its text; any other
        // message becomes a plain text option.
        return commonMsg.startsWith("Image_") ? new ImageMessageOptionDropView(context, layoutParams, commonMsg.substring(6, commonMsg.length()), "Hi") :
                new MessageOptionDropView(context, layoutParams, commonMsg);
    }

    @Override
    public void setIsCoerced(boolean value){
        // Only the coerced case builds the options; the uncoerced case goes straight to the base
        // implementation.
        if(value){
            ((ImageView)findViewById(R.id.imageView)).setImageResource(getChosenResource());

            Animation anim_in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            findViewById(R.id.imageView).setAnimation(anim_in);

            // A one-element array lets the TimerTask and posted Runnable increment the tick count,
            // which a captured local variable could not do.
            final int[] i = {0};
            final Timer timer = new Timer();
            DragDropViewHandler.getInstance().getRootLayoutParams();
            // The first child's height sets the row height and spacing of every option placed
            // below.
            AbsoluteLayout.LayoutParams dragDropParams = (AbsoluteLayout.LayoutParams)getChildAt(0).getLayoutParams();
            int centerY = DragDropViewHandler.getInstance().getCenterY();
            // Fade out and remove every other drop view
            DragDropViewHandler.getInstance().forEachDragDropView(new Action<DropViewBase>() {
                @Override
                public void perform(final DropViewBase target) {
                    // This view stays; each other view is removed from the main view once its own
                    // fade to zero ends.
                    if(target != MessageDropView.this) {
                        target.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                DragDropViewHandler.getInstance().getMainView().removeView(target);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }).start();
                    }
                }
            });

            // The options are placed at absolute positions, so the handler stops anchoring drop
            // views to the center.
            DragDropViewHandler.getInstance().setIsAnchoredToCenter(false);

            // Option width is the main view width minus this view's first child width, e.g. 1080 -
            // 200 = 880 pixels; each option sits 15 dp from the left.
            int w = (DragDropViewHandler.getInstance().getMainView().getWidth() - getChildAt(0).getWidth() * 1);
            // Indexes 0 to 3 are read below, so at least four common messages are expected.
            String[] commonMsgs = ServiceProvider.getInstance().getSharedPreferencesService().GetCommonMessages();

            // Rows are h + 5 pixels apart around centerY. With h = 100 and centerY = 500 the rows
            // start at 290 (message 3), 395 (message 0), 500 (message 1), 605 (message 2) and 710
            // for this edit option, below the four messages.
            DragDropHelper.AddDropView(
                    new EditMessageOptionDropView(
                            getContext(), new AbsoluteLayout.LayoutParams(w, dragDropParams.height, MarginAnimator.dipsToPixels(15), dragDropParams.height * 2 + centerY + 5 * 2)
                    ), R.drawable.matchup_edit_msg, R.drawable.matchup_edit_msg, "", "", false
            );

            DragDropHelper.AddDropView(
                    CreateMessageOption(
                            getContext(),
                            new AbsoluteLayout.LayoutParams(w, dragDropParams.height, MarginAnimator.dipsToPixels(15), centerY - (dragDropParams.height + 5)), commonMsgs[0]),
                    R.drawable.matchup_one_click_msg, R.drawable.matchup_one_click_unmsg, "", "Sent!", false
            );

            DragDropHelper.AddDropView(
                    CreateMessageOption(
                            getContext(),
                            new AbsoluteLayout.LayoutParams(w, dragDropParams.height, MarginAnimator.dipsToPixels(15), centerY), commonMsgs[1]),
                    R.drawable.matchup_one_click_msg, R.drawable.matchup_one_click_unmsg, "", "Sent!", false
            );

            DragDropHelper.AddDropView(
                    CreateMessageOption(
                            getContext(),
                            new AbsoluteLayout.LayoutParams(w, dragDropParams.height, MarginAnimator.dipsToPixels(15), dragDropParams.height + 5 + centerY), commonMsgs[2]),
                    R.drawable.matchup_one_click_msg, R.drawable.matchup_one_click_unmsg, "", "Sent!", false
            );

            DragDropHelper.AddDropView(
                    CreateMessageOption(
                            getContext(),
                            new AbsoluteLayout.LayoutParams(w, dragDropParams.height, MarginAnimator.dipsToPixels(15), centerY - (dragDropParams.height + 5) * 2), commonMsgs[3]),
                    R.drawable.matchup_one_click_msg, R.drawable.matchup_one_click_unmsg, "", "Sent!", false
            );

            // Fade the message options in over ten ticks
            timer.scheduleAtFixedRate(new TimerTask() {
                // Starts after 300 ms and ticks every 30 ms; each tick is posted to the UI thread
                // because views must be changed there.
                @Override
                public void run() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            i[0]++;
                            // Alpha rises a tenth per tick, from 0.1 on tick one to 1.0 on tick
                            // ten, about 300 ms in all; min keeps it from passing 1.
                            float a = Math.min(1f, i[0] / 10f);
                            DragDropViewHandler.getInstance().forEachDragDropView(new Action<DropViewBase>() {
                                @Override
                                public void perform(DropViewBase target) {
                                    // Only the newly added option views are faded; this view keeps
                                    // its own opacity.
                                    if(target instanceof MessageOptionDropView || target instanceof EditMessageOptionDropView)
                                        target.getChildAt(0).setAlpha(a);
                                }
                            });
                            // The timer stops at ten ticks, once the options are fully opaque.
                            if(i[0] == 10)
                                timer.cancel();
                        }
                    });
                }
            },300,30);
        }
        // The base coerced handling runs in both cases, after the options are set up.
        super.setIsCoerced(value);
    }

}
