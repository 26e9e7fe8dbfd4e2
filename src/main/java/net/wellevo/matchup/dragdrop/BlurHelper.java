/*
 * Each step looks its view up again and skips it when absent, so unblur returns quietly without an
 * activity and can be called when no overlay is up. The darkening fades to transparent instead of
 * being removed. The overlay layout is hidden and stops taking clicks, the drop container is
 * emptied, and the source view is made visible.
 */
package net.wellevo.matchup.dragdrop;

import android.view.View;
import android.view.ViewGroup;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.ContextProvider;

/**
 * Takes away what DragDropHelper.InitDragDrop puts over the screen for a drag: the darkened
 * background, the overlay layout that catches touches, the drop views and the dragged copy, and
 * shows the dragged view again.
 */
public class BlurHelper
{
    public static void unblur()
    {
        ActivityBase activity = ContextProvider.getActivityContext();
        if (activity == null)
        {
            return;
        }

        View darkening = activity.findViewById(R.id.main_frame_darkening);
        if (darkening != null)
        {
            darkening.animate().alpha(0).start();
        }

        View mainRelativeLayout = activity.findViewById(R.id.mainRelativeLayout);
        if (mainRelativeLayout != null)
        {
            mainRelativeLayout.setClickable(false);
            mainRelativeLayout.setVisibility(View.GONE);
        }

        ViewGroup mainView = DragDropViewHandler.getInstance().getMainView();
        if (mainView != null)
        {
            mainView.removeAllViews();
        }

        View fromView = DragDropViewHandler.getInstance().getFromView();
        if (fromView != null)
        {
            fromView.setVisibility(View.VISIBLE);
        }
    }
}
