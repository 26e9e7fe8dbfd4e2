package net.wellevo.matchup.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.models.BasicUserDTO;
import net.wellevo.matchup.viewmodels.FeedViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

/**
 * Base row for feed items. It tracks the user view model behind the item and blocks touches while
 * blurred.
 */
public abstract class FeedViewBase extends BindableViewBase<FeedViewModel> {
    private boolean showHint;

    /**
     * The row starts disabled with no click listener, so taps reach only the child views wired
     * later.
     */
    public FeedViewBase(Context context, int resource) {
        super(context, resource);
        setEnabled(false);
        setOnClickListener(null);
    }

    public void Bind(){
        BindProperty(R.id.useritem_imageView, "thumbnail", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                // The thumbnail load is kept in initTasks so it can be tracked with the row's
                // other init work.
                initTasks.add(UserBasicView.UpdateThumbnail(view, getViewModel().getUserViewModel().getUserId(), val, true, false, false));
            }
        });

        BindProperty(R.id.useritem_textView, "nickname", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                UserBasicView.UpdateNickname(view, getViewModel().getUserViewModel().getUserId(), val);
            }
        });

        BindProperty(R.id.followingImage, "isFollowing", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                // The drawable is set only when following, and is cleared otherwise.
                if (getViewModel().getUserViewModel().getIsFollowing())
                    ((ImageView)FeedViewBase.this.findViewById(R.id.followingImage)).setImageDrawable(getResources().getDrawable(R.drawable.matchup_followers_interaction));
                else
                    ((ImageView)FeedViewBase.this.findViewById(R.id.followingImage)).setImageDrawable(null);
            }
        });

        BindProperty(R.id.onlineImage, "lastOnline", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                UserWithOnlineOptionView.UpdateLastOnlineImageView((ImageView)view, getViewModel().getUserViewModel());
            }
        });
    }

    protected boolean blurred;

    protected void Init() {
    }

    /**
     * Detaches from the user view model before the base cleanup. The null check covers a row that
     * never got a view model.
     */
    protected void Cancel() {
        if (getViewModel().getUserViewModel() != null)
            getViewModel().getUserViewModel().removePropertyChangeListener(this);

        super.Cancel();
    }

    public void setViewModel(FeedViewModel viewModel) {
        // Listens through a weak wrapper, so the user view model does not keep this row alive.
        viewModel.getUserViewModel().addPropertyChangeListener(new WeakPropertyChangeListener(this, viewModel.getUserViewModel()));

        super.setViewModel(viewModel);
    }

    public boolean isInitialized() {
        return getViewModel().getInitTask().getTaskState().getIsInitialized();
    }

    /**
     * Seeds bound fields from the cached user DTO. With no cache entry, null values are passed.
     */
    public void UpdateAllProperties() {
        BasicUserDTO cachedDto = ImageFactory.getInstance().getUserDTO(getViewModel().getUserViewModel().getUserId());

        UpdateProperty("thumbnail", cachedDto == null ? null : cachedDto.Thumbnail);
        UpdateProperty("nickname", cachedDto == null ? null : cachedDto.Nickname);
        // The nickname is passed here; the lastOnline binding ignores the value and reads the user
        // view model itself.
        UpdateProperty("lastOnline", cachedDto == null ? null : cachedDto.Nickname);
        UpdateProperty("isFollowing");
    }

    /**
     * Makes the user header draggable. The action opens that user's images.
     */
    public void RegisterToHeaderEvents() {
        View userItemLayout = findViewById(R.id.userItemLayout);
        DragDropHelper.Initialize(userItemLayout, (ImageView)userItemLayout.findViewById(R.id.useritem_imageView), new Func<UserViewModel>() {
            @Override
            public UserViewModel get() {
                return getViewModel().getUserViewModel();
            }
        }, new Action<UserViewModel>() {

            @Override
            public void perform(UserViewModel param) {
                getViewModel().getUserViewModel().setActiveViewModel(getViewModel().getUserViewModel().getImagesViewModel(), true);
            }
        });
    }

    public void setBlurred(boolean blurred) {
        this.blurred = blurred;
    }

    public void setShowHint(boolean showHint) {
        this.showHint = showHint;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Blurred rows consume every touch, so children get no clicks or drags.
        if (blurred)
            return true;

        return super.onInterceptTouchEvent(ev);
    }
}
