/*
 * Binds a user's thumbnail, nickname and online indicator to a `UserViewModel`. `Init` queues the
 * view model's basic initialization. `UpdateAllProperties` then looks up the cached `BasicUserDTO`
 * by user id and pushes its thumbnail and nickname through the bindings set up in `Bind`.
 * Thumbnail loading returns a task, which is added to `initTasks`. The static helpers are reused
 * by sibling views such as `UserSlimView`.
 */
package net.wellevo.matchup.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.wellevo.matchup.R;
import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.helpers.CachedImageHelper;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.http.apache.CompleteTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.models.BasicUserDTO;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class UserBasicView extends BindableViewBase<UserViewModel> {
    private boolean useRoundedCorners = false;

    public UserBasicView(Context context, int layout) {
        this(context, layout, false);
    }

    /**
     * The rounded-corner flag is stored and passed to every later thumbnail load.
     */
    public UserBasicView(Context context, int layout, boolean useRoundedCorners) {
        super(context, layout);

        this.useRoundedCorners = useRoundedCorners;
    }

    @Override
    protected void Init() {
        initTasks.add(getViewModel().InitBasic());
    }

    @Override
    protected void UpdateAllProperties() {

        // The DTO can be absent, for example before the basic data is cached; then null is pushed
        // for both thumbnail and nickname.
        BasicUserDTO dto = ImageFactory.getInstance().getUserDTO(getViewModel().getUserId());

        UpdateProperty("thumbnail", dto == null ? null : dto.Thumbnail);
        UpdateProperty("nickname", dto != null ? dto.Nickname : null);

        // No value is pushed: the online binding reads its state straight from the view model.
        UpdateProperty("lastOnline");
    }

    @Override
    protected void Reset() {
        UpdateAllProperties();
    }

    @Override
    public boolean isInitialized() {
        // Initialization state comes from the view model's basic-init task, the same one `Init`
        // queues.
        return getViewModel().getInitBasicTask().getTaskState().getIsInitialized();
    }

    public static Task UpdateThumbnail(final View view, String userId,  final Object o, boolean useRoundedCorners) {
        // Defaults to an unblurred, animated thumbnail.
        return UpdateThumbnail(view, userId,  o, useRoundedCorners, false, true );

    }

    public static Task UpdateThumbnail(final View view, String userId, final Object o, boolean useRoundedCorners, boolean isBlurred, boolean isAnimated) {
        Task completeTask = new CompleteTask();
        UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(userId);

        // cached thumbnail is either raw bytes or a base64 string
        byte[] bytes;
        if (o instanceof byte[])
            bytes = (byte[]) o;
        else
            bytes = ImageHelper.FromBase64((String) o);

        // The returned task lets callers track the load. `o` must be a `byte[]` or a `String`; any
        // other type fails on the cast.
        return CachedImageHelper.setThumbnailBitmap((ImageView) view, viewModel, bytes, isAnimated, useRoundedCorners, isBlurred);
    }

    public  static  void  UpdateNickname( View view, String userId,  Object o) {
        ((TextView) view).setText((String) o);

    }

    @Override
    public void Bind() {
        BindProperty(R.id.useritem_imageView, "thumbnail", new  BindingEventListener() {
            @Override
            public void UpdateView(View view, Object o) {
                // The load task is kept in `initTasks`, like the basic-init task.
                initTasks.add(UpdateThumbnail(view, getViewModel().getUserId(), o, useRoundedCorners ));


            }
        });
        BindProperty(R.id.useritem_textView, "nickname", new  BindingEventListener() {
            @Override
            public void UpdateView(View view, Object o) {
                UpdateNickname(view, getViewModel().getUserId(), o);


            }
        });

        BindProperty(R.id.onlineImage, "lastOnline", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object o) {
                // Shares the online-icon rule with `UserWithOnlineOptionView`, so both views show
                // the same icon for the same state.
                UserWithOnlineOptionView.UpdateLastOnlineImageView((ImageView) view, getViewModel());
            }
        });

    }
}
