/*
 * Drop target for one ready-made message: it shows the option text, runs the scale animation on
 * its icon, and when chosen hands the text to the chat layer as a message to the drag's user.
 * Recording and queuing the message happen on a background executor, while the base finish runs at
 * once.
 */
package net.wellevo.matchup.dragdrop;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import net.wellevo.matchup.commands.MessagingCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.fragments.ChatFragmentHelper;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;

public class MessageOptionDropView extends DropView {
    /**
     * Message text shown in the layout and sent by finish; subclasses can read it.
     */
    protected String _optionText;

    public MessageOptionDropView(Context context, AbsoluteLayout.LayoutParams defaultParams, String optionText) {
        super(context);
        _optionText = optionText;

        LayoutInflater inflater;

        View v;
        inflater = LayoutInflater.from(context);
        v = inflater.inflate(R.layout.dropview_msg, null);
        ((TextView) v.findViewById(R.id.msgtextView)).setText(optionText);

        setDefaultParams(defaultParams);
        // The given params become both the default params and the params of the inflated layout.
        addView(v, defaultParams);

        // Start the animations on a later pass of the UI loop.
        post(new Runnable() {
            @Override
            public void run() {
                startAnimations();
            }
        });
    }

    public MessageOptionDropView(Context context) {
        super(context);
    }

    public MessageOptionDropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageOptionDropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Left empty so no exit animation plays for this option.
     */
    @Override
    public void animateOut() {
    }

    @Override
    public void animateIn() {
        getChildAt(0).animate().alpha(1).setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void setIsCoerced(boolean value){
        // Leaving the option restarts the scale animation on its icon.
        if(!value){
            Animation anim_in = AnimationUtils.loadAnimation(getContext(), R.anim.scale);
            findViewById(R.id.imageView).startAnimation(anim_in);
        }
        super.setIsCoerced(value);
    }

    @Override
    protected void clearAnimations(){
        findViewById(R.id.imageView).clearAnimation();
    }

    @Override
    protected void startAnimations(){
        findViewById(R.id.imageView).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scale));
    }

    @Override
    protected void animateFinish(){

    }

    @Override
    public void finish() {
        final UserMessageRepresentationDTO userMessage = ChatFragmentHelper.CreateUserMessageRepresentationDTO(
                DragDropViewHandler.getInstance().getUserId(), _optionText);

        // Recording the message as a local interaction and queuing it for sending run off the UI
        // thread, in that order; super.finish does not wait for them.
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MessagingCommandHandler.UpdateNewInteractionReceived(userMessage, MessagingOrigin.Local);
                ChatFragmentHelper.AddMessageWaitingToBeSent(userMessage);
                return null;
            }
        }.executeOnExecutor(ThreadHelper.ExecutorPolicy);
        super.finish();
    }
}
