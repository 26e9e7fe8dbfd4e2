/*
 * Drop target for sharing: hovering requests a share link for the drag's user and, when the source
 * is an image, for that image. The share runs in tryFinish only once the link has arrived and the
 * drop has finished, in whichever order these happen. After sharing, the view is uncoerced and the
 * drag ends after a delay.
 */
package net.wellevo.matchup.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.ShareCommandHandler;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class ShareDropView extends DropView {
    public ShareDropView(Context context) {
        super(context);
    }

    public ShareDropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareDropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShareDropView(Context context, AbsoluteLayout.LayoutParams defaultParams) {
        super(context, defaultParams);
    }

    /**
     * Set by the share-link callback and cleared after sharing; null means no link is waiting.
     */
    private String _shareUrl = null;
    @Override
    public void setIsCoerced(boolean value){
        // Stays null when the source view model is not an image.
        String imageId = null;
        ViewModelBase viewModel = DragDropViewHandler.getInstance().getSourceViewModel();
        if (viewModel instanceof ImageViewModel){
            imageId = ((ImageViewModel)viewModel).getImageId();
        }
        // Requested on every call, coerced or not; the callback stores the link and then tries to
        // finish.
        ShareCommandHandler.GetShareLink(DragDropViewHandler.getInstance().getUserId(), imageId, new Action<String>() {
            @Override
            public void perform(String input) {
                _shareUrl = input;
                tryFinish();
            }
        },null);
        super.setIsCoerced(value);
    }

    // Shares only once both the drop has finished and the share link has arrived
    private synchronized void tryFinish(){
        // Synchronized on this view so the check and the reset below happen together.
        if (wasFinished && _shareUrl != null){
            String nickname = UserViewModelResolver.getInstance().getUserViewModel(DragDropViewHandler.getInstance().getUserId()).getNickname();
            // A missing nickname falls back to a fixed phrase.
            if(nickname == null)
                nickname = " this guy ";
            ShareCommandHandler.ShareExplicit(_shareUrl, nickname);
            // Both values are reset so one finish and one link lead to a single share.
            wasFinished = false;
            _shareUrl = null;

            // One second after sharing, a view that is still coerced is released and the drag-drop
            // session is ended.
            ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getIsCoerced()) {
                        setIsCoerced(false);
                        DragDropViewHandler.getInstance().finishDragDrop();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Set by finish and cleared by tryFinish after sharing.
     */
    private boolean wasFinished = false;
    @Override
    public void finish() {
        wasFinished = true;
        tryFinish();
        DragDropViewHandler.getInstance().setIsActive(false);
        initChosenView();
        Animation anim_in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        findViewById(R.id.imageView).setAnimation(anim_in);
        // Fallback after three seconds in case the link has not arrived; the getIsCoerced check
        // skips the release if the view is no longer coerced, e.g. after tryFinish already
        // released it.
        ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {
            @Override
            public void run() {
                if(getIsCoerced()) {
                    setIsCoerced(false);
                    DragDropViewHandler.getInstance().finishDragDrop();
                }
            }
        }, 3000);
    }
}
