/*
 * Renders one feed entry for a user's image. It shows the picture, its like count, whether the
 * current user liked it, and a circular download-progress indicator. Values flow from the
 * ImageFeedViewModel's image view model, through property-change events and the base class's
 * UpdateProperty/BindProperty mechanism, into the bound child views. setViewModel attaches a weak
 * listener to the image view model, which Cancel later detaches. Tapping the like count sets a
 * flag on the model; the resulting "isImageLikesDisplayed" event comes back through propertyChange
 * and opens the likes dialog. Private helpers build a full-screen image view and add share, follow
 * and quick-chat buttons to the feed button row.
 */
package net.wellevo.matchup.common;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.FollowCommandHandler;
import net.wellevo.matchup.commands.MessagingCommandHandler;
import net.wellevo.matchup.commands.ShareCommandHandler;
import net.wellevo.matchup.controls.HoloCircularProgressBar;
import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.dialogs.DialogHelper;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.fragments.ChatFragmentHelper;
import net.wellevo.matchup.fragments.TransitionHelper;
import net.wellevo.matchup.helpers.CachedImageHelper;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.models.PagedResultsDTO;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.FeedViewModel;
import net.wellevo.matchup.viewmodels.ImageFeedViewModel;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class ImageFeedView extends FeedViewBase {

    public ImageFeedView(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
    }

    @Override
    public ImageFeedViewModel getViewModel()
    {
        // Safe only because setViewModel casts every incoming FeedViewModel to ImageFeedViewModel,
        // so a bound model of another type fails there first.
        return (ImageFeedViewModel)super.getViewModel();
    }

    @Override
    public void setViewModel(FeedViewModel vm)
    {
        ((ImageFeedViewModel) vm).getImageViewModel().addPropertyChangeListener(new WeakPropertyChangeListener(this, ((ImageFeedViewModel) vm).getImageViewModel()));
        // Clears any extension content left from the previously bound item at once, without
        // animation, before the new model's properties are pushed by the base class.
        RemoveSuggestionsFragment(false);
        super.setViewModel(vm);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // The dialog is opened from the model event, not from the click handler, so any code that
        // sets the flag on the image view model gets the same behaviour.
        if(event.getPropertyName().equals("isImageLikesDisplayed")) {
            // The event source is cast to ImageViewModel; this view only registers on image view
            // models, so that is the expected source.
            DialogHelper.ShowImageLikesDialogIfRequired((ImageViewModel)event.getSource());
        }
        // Every event, including the one handled above, still reaches the base class so its
        // bindings update.
        super.propertyChange(event);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        // Click path: the tap sets isImageLikesDisplayed to true, the model fires the change, and
        // propertyChange shows the dialog. The null checks cover taps that arrive while no model
        // or image model is bound.
        view.findViewById(R.id.matchup_like_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) { if(ImageFeedView.this.getViewModel() != null && ImageFeedView.this.getViewModel().getImageViewModel() != null) { ImageFeedView.this.getViewModel().getImageViewModel().setIsImageLikesDisplayed(true); } }
        });
        RegisterToHeaderEvents();
        // The suppliers below read getViewModel() each time they are called, so drag and drop
        // always acts on the item bound at that moment, not on the one bound when setView ran. The
        // same ImageView is passed for both image arguments.
        DragDropHelper.Initialize(view.findViewById(R.id.feedImageView),
                (ImageView)view.findViewById(R.id.useritem_imageView),
                (ImageView)view.findViewById(R.id.useritem_imageView), new Func<UserViewModel>() {
            @Override
            public UserViewModel get() {
                return getViewModel().getUserViewModel();
            }
        }, new Func<ViewModelBase>() {
            @Override
            public ViewModelBase get() {
                return getViewModel().getImageViewModel();
            }
        }, new Action<UserViewModel>() {
            @Override
            public void perform(UserViewModel u) {
                // Switches the dragged user's view model to its images view model; the false
                // argument is passed through unchanged.
                u.setActiveViewModel(u.getImagesViewModel(), false);
            }
        }, null, true);

        // Animate changes of the feed buttons layout.
        ViewGroup feedButtonsLayout = (ViewGroup)findViewById(R.id.feed_buttons_layout);
        // Builds the layout transition with 500 as its argument, so adding or removing buttons in
        // this row animates.
        feedButtonsLayout.setLayoutTransition(TransitionHelper.getFeedLayoutTransition(500));
    }

    @Override
    protected void Cancel() {
        // The image view model can be null here, for example when the model was never fully built,
        // so the listener is only removed when one exists.
        if(getViewModel().getImageViewModel() != null) {
            getViewModel().getImageViewModel().removePropertyChangeListener(this);
        }
        super.Cancel();
    }

    /**
     * Opens the image's owner in the single-image, full-screen view. The owner's image list must
     * be loaded before the selected image can be set, so the selection runs in a callback tied to
     * the images init task.
     */
    private void ShowImage(final ImageViewModel imageViewModel) {
        if(imageViewModel == null) {
            return;
        }
        // The resolver returns the shared UserViewModel for the owner's id, so state changed here
        // is seen by other views of the same user.
        final UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(imageViewModel.getUserId());
        userViewModel.setActiveViewModel(userViewModel.getSingleImageViewModel(), false);
        userViewModel.getSingleImageViewModel().setIsFullScreen(true);
        final HttpResultTask<PagedResultsDTO<?>> initImagesTask = (HttpResultTask<PagedResultsDTO<?>>) userViewModel.getImagesViewModel().getInitTask();
        AsyncCallback<PagedResultsDTO<?>> asyncCallback = new AsyncCallback<PagedResultsDTO<?>>() {
            @Override
            public void onSuccess(Object o, PagedResultsDTO<?> result) {
                userViewModel.getSingleImageViewModel().setImages(userViewModel.getImagesViewModel().getResults());
                userViewModel.getSingleImageViewModel().setSelectedImage(imageViewModel.getImageId());
                // The callback detaches itself so later runs of the shared init task do not
                // reselect this image.
                initImagesTask.removeCallback(this);
                super.onSuccess(o, result);
            }
        };
        // When the images are already loaded, the callback runs at once with null arguments. Its
        // body ignores those arguments and reads the results from the images view model.
        if(initImagesTask.getTaskState().NoInitializationRequired()) {
            asyncCallback.onSuccess(null, null);
        } else {
            // Otherwise the task is started and the callback registered, so it fires when the page
            // of images arrives.
            initImagesTask.execute();
            initImagesTask.addCallback(asyncCallback);
        }
    }

    /**
     * Empties the extension container under the image and restores the image's full opacity,
     * either animated (withEffects) or at once.
     */
    private void RemoveSuggestionsFragment(boolean withEffects) {
        View feedImageView = findViewById(R.id.feedImageView);
        final ViewGroup feedImageExtension = (ViewGroup) findViewById(R.id.feedItemExtension);
        if(withEffects) {
            feedImageView.animate().alpha(1).start();
            Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.likes_dialog_out);
            feedImageExtension.startAnimation(inAnimation);

            // Captures the model bound now, so the end-of-animation handler can tell whether the
            // view was rebound while the animation ran.
            final ImageFeedViewModel viewmodel = getViewModel();
            // Don't remove views if view model was already changed once again.
            inAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Compared by reference: if the view was rebound before the animation ended,
                    // the new item may already have put content in the container, and that content
                    // is left alone.
                    if(viewmodel == getViewModel()) {
                        feedImageExtension.removeAllViews();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            feedImageView.setAlpha(1);
            // Any running out-animation is cancelled first so a pending one does not keep playing
            // over the emptied container.
            Animation animation = feedImageExtension.getAnimation();
            if(animation != null) {
                animation.cancel();
            }
            feedImageExtension.removeAllViews();
        }
    }

    @Override
    public boolean isInitialized() {
        // Also requires the image view model to be non-null, because its init-image task state is
        // read directly.
        return super.isInitialized() && getViewModel().getImageViewModel().getInitImageTask().getTaskState().getIsInitialized();
    }

    @Override
    public void UpdateAllProperties() {
        super.UpdateAllProperties();
        UpdateProperty("image");
        UpdateProperty("isLikedByMe");
        UpdateProperty("progress");
        UpdateProperty("amountOfLikes");
        // The empty property name drives the binding registered for feedMessageSent with "" in
        // Bind.
        UpdateProperty("");
        // Re-checks the likes dialog for the current user and image each time all properties are
        // refreshed, for example after a rebind in Reset.
        DialogHelper.ShowImageLikesDialogIfRequired(getViewModel().getUserViewModel().getUserId(), getViewModel().getImageViewModel().getImageId());
    }

    @Override
    protected void Reset() {
        UpdateAllProperties();
    }

    @Override
    public void Bind() {
        super.Bind();

        // The bitmap is cleared first, so a recycled view never shows the previous item's image
        // while loading or when this image is private or absent.
        BindProperty(R.id.feedImageView, "image", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                ((ImageView) view).setImageBitmap(null);
                byte[] image = getViewModel().getImageViewModel().getImage();
                if(image == null || getViewModel().getImageViewModel().getIsPrivate()) { return; }
                // The loading task is kept in the view's tag and in initTasks so it is tracked
                // with this view's other pending work; blurred comes from the base class.
                final Task t = CachedImageHelper.setImageBitmap((ImageView) view, getViewModel().getImageViewModel(), image, false, false, blurred);
                view.setTag(t);
                initTasks.add(t);
            }
        });

        BindProperty(R.id.matchup_like_text, "amountOfLikes", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                // A null count shows as empty grey text; for example, 3 shows "3" in white.
                final Integer amountOfLikes = getViewModel().getImageViewModel().getAmountOfLikes();
                ((TextView) view).setText(amountOfLikes != null ? String.valueOf(amountOfLikes) : "");
                ((TextView) view).setTextColor(amountOfLikes != null ? 0xFFFFFFFF : 0xFF7F7F7F);
            }
        });

        BindProperty(R.id.matchup_like_image, "isLikedByMe", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                ((ImageView) view).setImageDrawable(getViewModel().getImageViewModel().getIsLikedByMe()
                        ?  getResources().getDrawable(R.drawable.matchup_feed_button_like)
                        :  getResources().getDrawable(R.drawable.matchup_feed_button_like_white));
            }
        });

        BindProperty(R.id.feedMessageSent, "", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                // The view is hidden on every refresh, whatever the model holds.
                view.setVisibility(View.GONE);
            }
        });

        BindProperty(R.id.feed_progressbar, "progress", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                // INVISIBLE keeps the bar's layout space. The bar is hidden once the image is
                // present, when no progress has been reported, or at exactly 100.
                if(getViewModel().getImageViewModel().getImage() != null || getViewModel().getImageViewModel().getProgress() == null || getViewModel().getImageViewModel().getProgress() == 100) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    ((HoloCircularProgressBar)view).setProgress(((float) getViewModel().getImageViewModel().getProgress()) / 100);
                }
            }
        });
    }

    /**
     * Inserts a share button at index 0 of the row, aligned to the bottom. After a tap it removes
     * itself after a delay of 250, leaving the row's layout transition to animate the removal.
     */
    private void AddShareButton(final LinearLayout feedButtonsLayout) {
        final View buttonView = LayoutInflater.from(getContext()).inflate(R.layout.feed_share_button, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        feedButtonsLayout.addView(buttonView, 0, layoutParams);

        final ImageView shareImageView = (ImageView)buttonView.findViewById(R.id.matchup_share_image);
        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The share is sent for the current user and image before the button's icon
                // changes and the button is scheduled for removal.
                ShareCommandHandler.Share(getViewModel().getUserViewModel().getUserId(), getViewModel().getImageViewModel().getImageId());
                shareImageView.setImageResource(R.drawable.matchup_feed_button_share);
                ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {
                    @Override
                    public void run() {
                        feedButtonsLayout.removeView(buttonView);
                    }
                }, 250);
            }
        });
    }

    private void AddFollowButton(final LinearLayout feedButtonsLayout) {
        // The follow button is only added when the user is not already followed; otherwise the row
        // stays unchanged.
        if(!getViewModel().getUserViewModel().getIsFollowing()) {
            final View buttonView = LayoutInflater.from(getContext()).inflate(R.layout.feed_follow_button, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            feedButtonsLayout.addView(buttonView, 0, layoutParams);

            final ImageView followImageView = (ImageView) buttonView.findViewById(R.id.matchup_follow_image);
            followImageView.setImageResource(R.drawable.matchup_feed_button_follow);
            followImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    UserViewModel userViewModel = getViewModel().getUserViewModel();
                    // Follows the user bound at click time, not the one bound when the button was
                    // added.
                    FollowCommandHandler.Follow(userViewModel);
                    followImageView.setImageResource(R.drawable.matchup_feed_button_follow);
                    ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {
                        @Override
                        public void run() {
                            feedButtonsLayout.removeView(buttonView);
                        }
                    }, 250);
                }
            });
        }
    }

    /**
     * Adds a quick-chat button showing a preset message. Its text is revealed one second
     * (View.postDelayed uses milliseconds) after the button is added.
     */
    private void AddChatButton(final LinearLayout feedButtonsLayout) {
        final View chatButtonView = LayoutInflater.from(getContext()).inflate(R.layout.feed_chat_button, null);
        feedButtonsLayout.addView(chatButtonView, 0);

        final TextView chatButtonText = (TextView)chatButtonView.findViewById(R.id.feedChatMessage);
        final ImageView feedChatImage = (ImageView)chatButtonView.findViewById(R.id.matchup_msg_image);
        chatButtonView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                chatButtonText.setVisibility(View.VISIBLE);
                chatButtonText.animate().alpha(1).start();
            }
        }, 1000);

        final String[] commonMsgs = ServiceProvider.getInstance().getSharedPreferencesService().GetCommonMessages();
        // Uses the first stored common message, so at least one must exist or this index throws.
        final String messageToSend = commonMsgs[0];
        chatButtonText.setText(messageToSend);
        feedChatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The message is built when the button is tapped, for the user bound at that
                // moment.
                final UserMessageRepresentationDTO userMessage = ChatFragmentHelper.CreateUserMessageRepresentationDTO(getViewModel().getUserViewModel().getUserId(), messageToSend);
                final AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected Void doInBackground(final Void... voids) {
                        // Runs off the UI thread. The message is recorded as a local interaction
                        // and then queued for sending, in that order.
                        MessagingCommandHandler.UpdateNewInteractionReceived(userMessage, MessagingOrigin.Local);
                        ChatFragmentHelper.AddMessageWaitingToBeSent(userMessage);
                        return null;
                    }
                };
                task.executeOnExecutor(ThreadHelper.ExecutorPolicy);
                ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {
                    @Override
                    public void run() {
                        feedButtonsLayout.removeView(chatButtonView);
                    }
                }, 250);
                feedChatImage.setImageResource(R.drawable.matchup_feed_button_send_msg);
                // Clearing the listener stops a second tap from queuing the same message again
                // before the button is removed.
                feedChatImage.setOnClickListener(null);
            }
        });
    }
}
