/*
 * Shows an image view model's thumbnail together with an awaiting-approval marker. `Init` queues
 * the thumbnail initialization. The thumbnail binding shows the real bitmap only once
 * initialization is done and bytes are present. Otherwise it falls back to a default drawable.
 */
package net.wellevo.matchup.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import net.wellevo.matchup.R;
import net.wellevo.matchup.helpers.CachedImageHelper;
import net.wellevo.matchup.viewmodels.ImageViewModel;

public class UserImageView extends BindableViewBase<ImageViewModel> {
    public UserImageView(Context context,  int layout) {
        super(context, layout);
    }

    @Override
    protected void Init() {
        initTasks.add( getViewModel().InitThumbnail());
    }



    @Override
    protected void Reset() {
        UpdateAllProperties();
    }

    @Override
    public boolean isInitialized() {
        // Initialization state comes from the thumbnail task that `Init` queued.
        return getViewModel().getInitThumbnailTask().getTaskState().getIsInitialized();
    }

    @Override
    public void Bind() {
        BindProperty(R.id.waitingForApprovalImageView, "approvalState", new  BindingEventListener() {
            @Override
            public void UpdateView(View view, Object o) {
                ImageView imageView = ((ImageView) view);
                // `GONE` rather than `INVISIBLE`, so the marker takes no layout space once
                // approved.
                if(getViewModel().isWaitingForApproval()) {
                    imageView.setVisibility(VISIBLE);
                } else {
                    imageView.setVisibility(GONE);
                }

            }
        });
        BindProperty(R.id.imageView, "thumbnail", new  BindingEventListener() {
            @Override
            public void UpdateView(View view, Object o) {
                ImageView imageView = ((ImageView) view);
                byte[] bytes = getViewModel().getThumbnail();

                // An awaiting-approval image is still shown when it is private. For example,
                // waiting and not private gives the default image, while waiting and private gives
                // the real thumbnail.
                if(isInitialized() && bytes != null && (!getViewModel().isWaitingForApproval() || getViewModel().getIsPrivate())) {
                    // The returned load task joins `initTasks`.
                    initTasks.add( CachedImageHelper.setThumbnailBitmap(((ImageView) view), getViewModel(), bytes, true));
                } else {
                    imageView.setImageResource(R.drawable.matchup_nearby_default);
                }

            }
        });
    }



    @Override
    public void dispose() {
        // The click listener is dropped before the base disposal runs.
        setOnClickListener(null);
        super.dispose();
    }
}
