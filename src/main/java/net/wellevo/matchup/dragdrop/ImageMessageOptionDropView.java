/*
 * Drop target that offers an image as a chat message. It shows the image's thumbnail once one is
 * available; until then it hides both the image and its plus label, and it redraws when the image
 * view model reports a "thumbnail" change. On finish it runs the shared DropView finish first.
 * Then, if the image is visible, it builds a message carrying this image id for the handler's
 * current user, and on a background executor records the interaction and queues the message to be
 * sent.
 */
package net.wellevo.matchup.dragdrop;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.commands.MessagingCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.fragments.ChatFragmentHelper;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ImageViewModel;

public class ImageMessageOptionDropView extends MessageOptionDropView implements PropertyChangeListener {

    /**
     * Image id given to the constructor, used to look up the thumbnail and to build the message on
     * finish.
     */
    private String _imageId;

    public ImageMessageOptionDropView(Context context, AbsoluteLayout.LayoutParams defaultParams, final String imageId, String optionText) {
        super(context);

        _imageId = imageId;

        // The option text field is inherited and is shown in the message text view.
        _optionText = optionText;

        View v = LayoutInflater.from(context).inflate(R.layout.dropview_imagemsg, null);

        // The view model is asked to load its thumbnail and gets a listener before the first
        // display, so a thumbnail arriving later still triggers a redraw.
        ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(ServiceProvider.getInstance().getUserId(), imageId, true);
        imageViewModel.InitThumbnail();
        imageViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, imageViewModel));

        ((TextView) v.findViewById(R.id.msgtextView)).setText(_optionText);

        setDefaultParams(defaultParams);

        this.addView(v, defaultParams);

        // Runs after addView because findViewById finds the image and label only once the inflated
        // layout is a child of this view.
        InitThumbnail();

        post(new Runnable() {
            @Override
            public void run() {
                startAnimations();
            }
        });
    }

    public ImageMessageOptionDropView(Context context) {
        super(context);
    }

    public ImageMessageOptionDropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageMessageOptionDropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The thumbnail sets visibility: null hides the image and the plus label, and any bytes show
     * both.
     */
    private void InitThumbnail() {
        ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(ServiceProvider.getInstance().getUserId(), _imageId);
        byte[] thumbnail = imageViewModel.getThumbnail();

        ImageView imageView = (ImageView) findViewById(R.id.msgImageView);
        View plusTextView = findViewById(R.id.plustextView);
        plusTextView.setVisibility(thumbnail == null ? View.GONE : View.VISIBLE);
        imageView.setVisibility(thumbnail != null ? View.VISIBLE : View.GONE);

        imageView.setImageBitmap(ImageHelper.GetImageAsBitmap(imageView, thumbnail, false));
    }

    @Override
    public void finish() {

        super.finish();

        // The image's visibility decides whether a message is sent, so a drop made before any
        // thumbnail arrived sends nothing.
        if (findViewById(R.id.msgImageView).getVisibility() == VISIBLE) {
            final UserMessageRepresentationDTO userMessage = ChatFragmentHelper.CreateUserMessageRepresentationDTO(DragDropViewHandler.getInstance().getUserId(), new String[]{_imageId});

            // Update interaction and keep in waiting to be sent.
            new AsyncTask<Void, Integer, Void>() {

                protected Void doInBackground(Void... unused) {
                    // Off the UI thread, the interaction update runs before the message is queued;
                    // the task returns nothing.
                    MessagingCommandHandler.UpdateNewInteractionReceived(userMessage, MessagingOrigin.Local);
                    ChatFragmentHelper.AddMessageWaitingToBeSent(userMessage);
                    return (null);
                }

            }.executeOnExecutor(ThreadHelper.ExecutorPolicy);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Reacts only to thumbnail changes; other property names are ignored.
        if (propertyChangeEvent.getPropertyName().equals("thumbnail")) {
            InitThumbnail();
        }
    }
}
