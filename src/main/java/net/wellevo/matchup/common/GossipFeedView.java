package net.wellevo.matchup.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.wellevo.matchup.activities.adapters.GossipMessageView;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.GossipLikeCommandHandler;
import net.wellevo.matchup.controls.MatchupTextView;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.dragdrop.FastBlur;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.helpers.LikeSymbolHelper;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.ScheduledTask;
import net.wellevo.matchup.models.PagedResultsDTO;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.FeedViewModel;
import net.wellevo.matchup.viewmodels.GossipItemFeedViewModel;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;
import net.wellevo.matchup.viewmodels.chat.GossipItemViewModel;

/**
 * Feed row for a gossip item. It adds gossip text, likes, a blurred background and drag handling
 * on top of the user header.
 */
public class GossipFeedView extends FeedViewBase {

    public GossipFeedView(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Narrows the base view model. Any view model set here must be a GossipItemFeedViewModel or
     * this cast fails.
     */
    public GossipItemFeedViewModel getViewModel() {
        return (GossipItemFeedViewModel)super.getViewModel();
    }

    /**
     * Also listens to the gossip item through a weak wrapper, alongside the user listener added by
     * the base.
     */
    public void setViewModel(FeedViewModel viewModel) {
        ((GossipItemFeedViewModel)viewModel).getGossipItemViewModel().addPropertyChangeListener(new WeakPropertyChangeListener(this, ((GossipItemFeedViewModel)viewModel).getGossipItemViewModel()));
        super.setViewModel(viewModel);
    }

    public void setView(final View view) {
        super.setView(view);

        view.findViewById(R.id.matchup_like_image).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping toggles the like. Unliking goes straight to the handler, while
                    // liking goes through the like-symbol helper with the row view.
                    GossipItemViewModel gossipItemViewModel = getViewModel().getGossipItemViewModel();

                    if (gossipItemViewModel.getIsLikedByMe())
                        GossipLikeCommandHandler.Unlike(gossipItemViewModel);
                    else
                        LikeSymbolHelper.HandleLikeSymbolTouch(view, gossipItemViewModel);
                }
            }
        );

        ImageView userThumnailImageView = (ImageView)view.findViewById(R.id.useritem_imageView);

        // The gossip text, gossip image and background each start a drag from the user thumbnail.
        // A drop opens that user's gossip view.
        DragDropHelper.Initialize(view.findViewById(R.id.matchup_gossip_text), userThumnailImageView, userThumnailImageView, new Func<UserViewModel>() {
            @Override
            public UserViewModel get() {
                return getViewModel().getUserViewModel();
            }
        }, new Func<ViewModelBase>() {
            @Override
            public ViewModelBase get() {
                return getViewModel().getGossipItemViewModel();
            }
        }, new Action<UserViewModel>() {
            @Override
            public void perform(UserViewModel userViewModel) {
                userViewModel.setActiveViewModel(userViewModel.getGossipViewModel(), false);
            }
        }, null, true);

        final ImageView gossipImageView = (ImageView) view.findViewById(R.id.matchup_gossip_image);

        DragDropHelper.Initialize(gossipImageView, userThumnailImageView, userThumnailImageView, new Func<UserViewModel>() {
            @Override
            public UserViewModel get() {
                return getViewModel().getUserViewModel();
            }
        }, new Func<ViewModelBase>() {
            @Override
            public ViewModelBase get() {
                return getViewModel().getGossipItemViewModel();
            }
        }, new Action<UserViewModel>() {
            @Override
            public void perform(UserViewModel userViewModel) {
                userViewModel.setActiveViewModel(userViewModel.getGossipViewModel(), false);

                // Only the gossip image changes its own look after the drop.
                gossipImageView.setImageResource(R.drawable.matchup_gossip_feed_clicked);
            }
        }, null, true);


        RegisterToHeaderEvents();

        DragDropHelper.Initialize(view.findViewById(R.id.feedImageView), userThumnailImageView, userThumnailImageView, new Func<UserViewModel>() {
            @Override
            public UserViewModel get() {
                return getViewModel().getUserViewModel();
            }
        }, new Func<ViewModelBase>() {
            @Override
            public ViewModelBase get() {
                return getViewModel().getGossipItemViewModel();
            }
        }, new Action<UserViewModel>() {
            @Override
            public void perform(UserViewModel userViewModel) {
                userViewModel.setActiveViewModel(userViewModel.getGossipViewModel(), false);
            }
        }, null, true);
    }

    /**
     * Mirrors setViewModel by removing the gossip-item listener before the base cleanup.
     */
    protected void Cancel() {
        if (getViewModel().getGossipItemViewModel() != null)
            getViewModel().getGossipItemViewModel().removePropertyChangeListener(this);

        super.Cancel();
    }

    private void ShowImage(final ImageViewModel imageViewModel) {
        if (imageViewModel != null) {
            // Opens the user's full-screen single-image view, selecting the given image once the
            // image list is loaded.
            final UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(imageViewModel.getUserId());

            userViewModel.setActiveViewModel(userViewModel.getSingleImageViewModel(), false);
            userViewModel.getSingleImageViewModel().setIsFullScreen(true);

            final HttpResultTask<PagedResultsDTO<?>> initImagesTask = (HttpResultTask<PagedResultsDTO<?>>)userViewModel.getImagesViewModel().getInitTask();
            final AsyncCallback callback = new AsyncCallback<PagedResultsDTO<?>>() {
                public void onSuccess(Object context, PagedResultsDTO<?> results) {
                    userViewModel.getSingleImageViewModel().setImages(userViewModel.getImagesViewModel().getResults());
                    userViewModel.getSingleImageViewModel().setSelectedImage(imageViewModel.getImageId());

                    // The callback removes itself after its first success so later task
                    // completions don't reselect the image.
                    initImagesTask.removeCallback(this);

                    super.onSuccess(context, results);
                }
            };

            // When the images are already loaded, the callback runs at once with null arguments;
            // it reads results from the view model, not from its parameters.
            if (initImagesTask.getTaskState().NoInitializationRequired())
                callback.onSuccess(null, null);
            else {
                initImagesTask.execute();
                // The callback is attached after execute; this relies on the task still delivering
                // it after that call.
                initImagesTask.addCallback(callback);
            }
        }
    }

    /**
     * The base fields are refreshed first, then the gossip-specific ones.
     */
    public void UpdateAllProperties() {
        super.UpdateAllProperties();

        UpdateProperty("gossipId");
        UpdateProperty("text");
        UpdateProperty("icon");
        UpdateProperty("isLikedByMe");
        UpdateProperty("progress");
        UpdateProperty("amountOfLikes");
        UpdateProperty("amountOfGossips");
        UpdateProperty("");
    }

    /**
     * Resetting just re-reads every bound field.
     */
    @Override
    protected void Reset() {
        UpdateAllProperties();
    }

    @Override
    public void Bind(){
        super.Bind();

        BindProperty(R.id.feedImageView, "thumbnail", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                final ImageView backgroundImage = (ImageView) view;
                final String thumbnail = getViewModel().getUserViewModel().getThumbnail();

                // With no thumbnail the background is cleared so a recycled row shows no stale
                // image.
                if (thumbnail == null || thumbnail.isEmpty()) {
                    backgroundImage.setImageBitmap(null);
                } else {
                    initTasks.add(new ScheduledTask() {
                        @Override
                        public void run() {
                            // Shrinking the image before blurring keeps the blur cheap; the bitmap
                            // work runs off the UI thread.
                            final Bitmap finalBitmap = FastBlur.doBlur(ImageHelper.GetReducedImageAsBitmap(backgroundImage, ImageHelper.FromBase64(thumbnail), 16, false), 2, false);

                            // Views may only be touched on the UI thread, so the bitmap is posted
                            // back there.
                            ContextProvider.getActivityContext().runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    backgroundImage.setImageBitmap(finalBitmap);
                                }
                            });

                            super.run();
                        }
                    }.execute());
                }
            }
        });

        BindProperty(R.id.matchup_like_text, "amountOfLikes", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                Integer amountOfLikes = getViewModel().getGossipItemViewModel().getAmountOfLikes();

                // A zero or null count is hidden with INVISIBLE, which keeps the layout space
                // reserved.
                view.setVisibility((amountOfLikes != null && amountOfLikes > 0) ? View.VISIBLE : View.INVISIBLE);
                ((TextView) view).setText(amountOfLikes != null ? String.valueOf(amountOfLikes) : "");
                ((TextView) view).setTextColor(amountOfLikes != null ? 0xFFFFFFFF : 0xFF7F7F7F);
            }
        });

        BindProperty(R.id.matchup_like_image, "isLikedByMe", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                ((ImageView) view).setImageDrawable(
                        getViewModel().getGossipItemViewModel().getIsLikedByMe() ?
                                getResources().getDrawable(R.drawable.matchup_feed_button_like) :
                                getResources().getDrawable(R.drawable.matchup_feed_button_like_white));
            }
        });

        BindProperty(R.id.gossipText, "text", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                ((MatchupTextView) view).setText(getViewModel().getGossipItemViewModel().getText());
            }
        });

        BindProperty(R.id.gossipIcon, "text", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                // A null text means the item is still loading; the icon hides while the progress
                // bar below shows.
                view.setVisibility(getViewModel().getGossipItemViewModel().getText() == null ? View.INVISIBLE : View.VISIBLE);
            }
        });

        BindProperty(R.id.matchup_gossip_text, "amountOfGossips", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                TextView gossipsAmountText = (TextView) view;
                Integer amountOfGossipsInt = getViewModel().getUserViewModel().getAmountOfGossips();

                if(amountOfGossipsInt != null){
                    String amountOfGossips = Integer.toString(amountOfGossipsInt);
                    gossipsAmountText.setText(amountOfGossips);
                } else
                    gossipsAmountText.setText("");
            }
         });

        BindProperty(R.id.feed_progressbar, "text", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                if (getViewModel().getGossipItemViewModel().getText() == null)
                    view.setVisibility(View.VISIBLE);
                else
                    view.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The icon is cleared only when both icon and text are null, so an item that is still loading
     * shows nothing.
     */
    private void BindIcon(ImageView view) {
        if (getViewModel().getGossipItemViewModel().getIcon() == null && getViewModel().getGossipItemViewModel().getText() == null)
            view.setImageBitmap(null);
        else
            GossipMessageView.BindIcon(view, getViewModel().getGossipItemViewModel().getIcon(), getViewModel().getUserViewModel().getUserId(), getViewModel().getGossipItemViewModel().getGossipId() != null);
    }
}
