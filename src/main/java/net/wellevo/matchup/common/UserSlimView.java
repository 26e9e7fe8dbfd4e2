/*
 * Minimal user view that binds only the thumbnail. The cached DTO supplies the image bytes, and
 * the view model's blurred flag decides how the image is drawn. When the user is blurred, the view
 * intercepts every touch so its children never get them.
 */
package net.wellevo.matchup.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import net.wellevo.matchup.R;
import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.models.BasicUserDTO;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class UserSlimView extends BindableViewBase<UserViewModel> {
    public UserSlimView(Context context,  int layout) {
        super(context, layout);
    }

    @Override
    public boolean isInitialized() {
        return getViewModel().getInitBasicTask().getTaskState().getIsInitialized();
    }

    @Override
    protected void UpdateAllProperties() {
        BasicUserDTO dto = ImageFactory.getInstance().getUserDTO(getViewModel().getUserId());

        // With no cached DTO, null is pushed as the thumbnail.
        UpdateProperty("thumbnail", dto == null ? null : dto.Thumbnail);

    }

    @Override
    protected void Reset() {
        UpdateAllProperties();
    }

    @Override
    protected void Init() {
        initTasks.add(getViewModel().InitBasic());
    }

    @Override
    public void Bind() {

       BindProperty(R.id.userimageview, "thumbnail", new  BindingEventListener() {
            @Override
            public void UpdateView(View view, Object o) {
                // Never rounded and always animated; blur follows the view model at the moment of
                // binding.
                initTasks.add( UserBasicView.UpdateThumbnail(view, getViewModel().getUserId(), o, false, getViewModel().getBlurred(), true));


            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        UserViewModel viewModel = getViewModel();
        // Before a view model is attached, touches are handled normally.
        if(viewModel == null ) return super.onInterceptTouchEvent(ev);
        // blurred users swallow all touches
        return viewModel.getBlurred() ? true :  super.onInterceptTouchEvent(ev);
    }
}
