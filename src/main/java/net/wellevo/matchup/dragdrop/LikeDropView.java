/*
 * Drop target for liking: dropping here sends a like for the drag's source unless it is already
 * liked. The like state comes from the source view model held by DragDropViewHandler, or from the
 * user's first image when the source is neither an image nor a gossip item. init and InitLike
 * choose the icon and label from that state. setIsCoerced shows or hides the handler's shared main
 * text while the drag hovers here.
 */
package net.wellevo.matchup.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.LikeCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;
import net.wellevo.matchup.viewmodels.chat.GossipItemViewModel;

public class LikeDropView extends DropView {

    public LikeDropView(Context context, AbsoluteLayout.LayoutParams defaultParams) {
        super(context, defaultParams);
    }

    public LikeDropView(Context context) {
        super(context);
    }

    public LikeDropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LikeDropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void animateFinish() {
        // Shrinks and fades the shared main text to nothing before the base finish animation runs,
        // so the hover label does not stay on screen.
        DragDropViewHandler.getInstance().getMainViewText().animate().alpha(0).scaleX(0).scaleY(0).start();
        super.animateFinish();
    }

    @Override
    public void init() {
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setImageResource(getDefaultResource());
        TextView textView = (TextView) findViewById(R.id.textView);
        textView.setText(getDefaultText());

        // An already-liked source starts in the chosen state; otherwise the default icon and text
        // set above remain.
        boolean isLikedByMe = getIsLikedByMe();
        if (isLikedByMe) {
            InitLike();
        }
    }

    private void InitLike() {
        // Reads the state again instead of taking a parameter; when called from init it is always
        // true, so the chosen icon is used.
        boolean isLikedByMe = getIsLikedByMe();
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setImageResource(!isLikedByMe ? getDefaultResource() : getChosenResource());
        TextView textView = (TextView) findViewById(R.id.textView);
        textView.setText(getResources().getString(R.string.like));
    }

    /**
     * Image and gossip view models carry their own like flag; any other source falls back to an
     * image of the user as described below.
     */
    private boolean getIsLikedByMe() {
        String userId = DragDropViewHandler.getInstance().getUserId();
        ViewModelBase viewModel = DragDropViewHandler.getInstance().getSourceViewModel();
        boolean isLikedByMe;
        if(viewModel instanceof ImageViewModel){
            isLikedByMe = ((ImageViewModel)viewModel).getIsLikedByMe();
        } else if(viewModel instanceof GossipItemViewModel){
            isLikedByMe = ((GossipItemViewModel)viewModel).getIsLikedByMe();
        } else {
            // Fall back to the user's first image, or the user id when there are no images
            UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(userId);
            List<String> images = userViewModel.getImagesViewModel().getResults();
            // Example: a user with images [a, b] is checked through image a; a user with no images
            // is checked through an image view model keyed by the user id itself.
            String imageId = (images.size() > 0 ? images.get(0) : userId);
            ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(userId, imageId);
            isLikedByMe = imageViewModel.getIsLikedByMe();
        }
        return isLikedByMe;
    }

    @Override
    protected void initChosenView() {
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setImageResource(getChosenResource());
        TextView textView = (TextView) findViewById(R.id.textView);
        textView.setText(getResources().getString(R.string.liked));

    }

    @Override
    public void setIsCoerced(boolean value){
        super.setIsCoerced(value);

        // Coerced means the drag is hovering here: the main text gets the default label and grows
        // to full size and opacity; otherwise it shrinks back to zero.
        if(value) {
            DragDropViewHandler.getInstance().getMainViewText().setText(getDefaultText());
            DragDropViewHandler.getInstance().getMainViewText().animate().alpha(1).scaleX(1).scaleY(1).start();
        } else {
            DragDropViewHandler.getInstance().getMainViewText().animate().alpha(0).scaleX(0).scaleY(0).start();
        }
    }

    @Override
    public void finish() {
        Boolean isLikedByMe = getIsLikedByMe();
        // The like command is skipped when the source is already liked, so repeated drops do not
        // send it twice; super.finish runs either way.
        if (!isLikedByMe) {
            LikeCommandHandler.Like(DragDropViewHandler.getInstance().getUserId(), DragDropViewHandler.getInstance().getSourceViewModel());
        }
        super.finish();
    }
}
