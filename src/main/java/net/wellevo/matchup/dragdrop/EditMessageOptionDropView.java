/*
 * Drop target that opens the chat with the handler's current user and enables auto-showing the
 * keyboard. It builds its own message-style layout instead of DropView's, reports fixed "Edit"
 * text and image, animates its image view instead of child 0, and skips the move animation on
 * finish. It calls the single-argument super constructor, so it is not disabled the way DropView's
 * layout-params constructor is, and it sets no default angle.
 */
package net.wellevo.matchup.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.helpers.UserThumbnailAnimationHelper;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class EditMessageOptionDropView extends DropView {

    public EditMessageOptionDropView(Context context, AbsoluteLayout.LayoutParams defaultParams) {
        super(context);

        // Replaces the layout DropView would inflate; its message text is set to a placeholder
        // before the view is added as child 0.
        View v = LayoutInflater.from(context).inflate(R.layout.dropview_msg, null);

        ((TextView) v.findViewById(R.id.msgtextView)).setText("...");
        setDefaultParams(defaultParams);

        this.addView(v, defaultParams);

        post(new Runnable() {
            @Override
            public void run() {
                startAnimations();
            }
        });
    }

    public EditMessageOptionDropView(Context context) {
        super(context);
    }

    public EditMessageOptionDropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditMessageOptionDropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Left empty so this target stays visible when another target captures the root view.
     */
    public void animateOut() {
    }

    ;

    /**
     * Restores opacity instead of scale, unlike DropView.
     */
    public void animateIn() {
        this.getChildAt(0).animate().alpha(1.0f).setInterpolator(new AccelerateDecelerateInterpolator());
    }

    ;

    public String getDefaultText() {
        return "Edit";
    }

    public String getChosenText() {
        return getDefaultText();
    }

    ;

    @Override
    public int getDefaultResource() {
        return R.drawable.matchup_edit_msg;
    }

    public int getChosenResource() {
        return R.drawable.matchup_edit_msg;
    }

    /**
     * Every release restarts the image's scale animation, including the delayed release at the end
     * of DropView.finish.
     */
    @Override
    public void setIsCoerced(boolean coerced) {
        if (!coerced) {
            // If we are set not coerced, start some interaction animations...
            findViewById(R.id.imageView).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scale));
        }
        super.setIsCoerced(coerced);
    }

    ;

    @Override
    protected void clearAnimations() {
        findViewById(R.id.imageView).clearAnimation();
    }

    ;

    @Override
    protected void startAnimations() {
        findViewById(R.id.imageView).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scale));
    }

    ;

    @Override
    protected void animateFinish() {
        // no finish animation for EditMessageOptionDropView
    }

    @Override
    public void finish() {
        // View model for the handler's current user id.
        final UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(DragDropViewHandler.getInstance().getUserId());

        // Show the keyboard when the chat becomes active
        userViewModel.getChatViewModel().setAutoShowKeyboard(true);
        // The chat becomes the user's active view model after auto-show is enabled on it, and the
        // user then becomes the main active view model.
        userViewModel.setActiveViewModel(userViewModel.getChatViewModel(), true);

        UserThumbnailAnimationHelper.SetUserViewModel(DragDropViewHandler.getInstance().getRootLayout(), userViewModel);

        // Make the user's view model the active one
        MainViewModel.getInstance().setActiveViewModel(userViewModel);

        // The helper's drag finish runs before DropView.finish starts its fade-out and its delayed
        // finishDragDrop.
        DragDropHelper.FinishDragDrop();

        super.finish();
    }
}
