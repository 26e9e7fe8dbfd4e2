/*
 * Shows a guidance overlay image over the main frame layout, picking the image through
 * GuidanceViewMapper for whichever source last changed: the main view model's active view model,
 * the bookmark view model's expansion, or the drag-drop handler's active state. Initialize
 * inflates the overlay and subscribes this listener to all three sources, then propertyChange sets
 * the image and padding and fades the overlay in over 750 ms. removeGuidance fades it out. Views
 * are looked up by id on the current activity on every call, so nothing is cached between events.
 */
package net.wellevo.matchup.viewmodels;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.activities.adapters.GuidanceViewMapper;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.dragdrop.DragDropViewHandler;
import net.wellevo.matchup.helpers.MarginAnimator;

public class GuidanceViewModel  extends ViewModelBase implements PropertyChangeListener {
    public GuidanceViewModel() { }

    public void Initialize() {
        ViewGroup mainFrameLayout = (ViewGroup)ContextProvider.getActivityContext().findViewById(R.id.mainFrameLayout);
        View mainFrameLayoutContentView = mainFrameLayout.findViewById(R.id.guidanceView);
        // A missing guidanceView means the overlay layout has not been inflated into this frame
        // yet. Subscribing only in that case keeps repeated Initialize calls from adding duplicate
        // listeners.
        if(mainFrameLayoutContentView == null) {
            MainViewModel.getInstance().addPropertyChangeListener(new WeakPropertyChangeListener(this, MainViewModel.getInstance()));
            MainViewModel.getInstance().getBookmarkViewModel().addPropertyChangeListener(new WeakPropertyChangeListener(this, MainViewModel.getInstance().getBookmarkViewModel()));
            DragDropViewHandler.getInstance().addPropertyChangeListener(new WeakPropertyChangeListener(this, DragDropViewHandler.getInstance()));

            // With a non-null root, inflate attaches the guidance layout to mainFrameLayout, which
            // is why guidanceView can be found on it on the next line.
            LayoutInflater.from(ContextProvider.getActivityContext()).inflate(R.layout.guidancelayout, mainFrameLayout);
            ImageView guidanceView = (ImageView)mainFrameLayout.findViewById(R.id.guidanceView);
            guidanceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    removeGuidance();
                    // Returning false leaves the touch unconsumed, so any touch on the overlay
                    // hides it and normal touch handling still goes on.
                    return false;
                }
            });
        }

        // A synthetic activeViewModel event shows the guidance for the current screen at once. It
        // is skipped while the bookmark is expanded.
        if(!MainViewModel.getInstance().getBookmarkViewModel().getIsBookmarkExpanded()) {
            propertyChange(new PropertyChangeEvent(MainViewModel.getInstance(), "activeViewModel", OLD_VALUE, NEW_VALUE));
        }
    }

    /**
     * Returns quietly when there is no activity or frame layout, but it expects both guidance
     * views to exist once the frame is found.
     */
    private void removeGuidance() {
        ActivityBase activityBase = ContextProvider.getActivityContext();
        if(activityBase != null) {
            ViewGroup mainFrameLayout = (ViewGroup)activityBase.findViewById(R.id.mainFrameLayout);
            if(mainFrameLayout != null) {
                ImageView guidanceView = (ImageView)mainFrameLayout.findViewById(R.id.guidanceView);
                View mainGuidanceLayout = mainFrameLayout.findViewById(R.id.mainGuidanceLayout);

                if(guidanceView.getDrawable() != null) {
                    guidanceView.setImageDrawable(null);
                }
                // The layout is only faded to alpha 0 and stays in the hierarchy, so a later event
                // can fade the same view back in.
                mainGuidanceLayout.animate().alpha(0.0f).setDuration(750).start();
            }
        }
    }

    public void propertyChange(PropertyChangeEvent event) {
        if(event.getSource().equals(MainViewModel.getInstance())) {
            if(event.getPropertyName().equals("activeViewModel")) {
                int res = GuidanceViewMapper.getItem(MainViewModel.getInstance().getActiveViewModel());
                // A result of -1 from GuidanceViewMapper means there is no guidance image for this
                // state, so the overlay is left as it is.
                if(res != -1) {
                    // This assumes the activity context is a MainActivity; any other activity type
                    // makes this cast throw.
                    MainActivity activity = (MainActivity)ContextProvider.getActivityContext();
                    View mainGuidanceLayout = activity.findViewById(R.id.mainGuidanceLayout);
                    ImageView guidanceView = (ImageView)mainGuidanceLayout.findViewById(R.id.guidanceView);
                    guidanceView.setImageResource(res);
                    mainGuidanceLayout.setPadding(0, MarginAnimator.dipsToPixels(44), 0, MarginAnimator.dipsToPixels(41));
                    mainGuidanceLayout.animate().alpha(1.0f).setDuration(750).start();
                }
            }
        }
        else if(event.getSource().equals(MainViewModel.getInstance().getBookmarkViewModel())) {
            if(event.getPropertyName().equals("isBookmarkExpanded")) {
                int res = GuidanceViewMapper.getItem(MainViewModel.getInstance().getBookmarkViewModel());
                if(res != -1) {
                    MainActivity activity = (MainActivity)ContextProvider.getActivityContext();
                    View mainGuidanceLayout = activity.findViewById(R.id.mainGuidanceLayout);
                    ImageView guidanceView = (ImageView)mainGuidanceLayout.findViewById(R.id.guidanceView);

                    // Only expansion shows guidance here. Collapsing fires the same event but
                    // leaves the overlay untouched.
                    if(MainViewModel.getInstance().getBookmarkViewModel().getIsBookmarkExpanded()) {
                        mainGuidanceLayout.setPadding(MarginAnimator.dipsToPixels(0), MarginAnimator.dipsToPixels(44), 0, 0);
                        guidanceView.setImageResource(res);
                        mainGuidanceLayout.animate().alpha(1.0f).setDuration(750).start();
                    }
                }
            }
        }
        else if(event.getSource().equals(DragDropViewHandler.getInstance())) {
            if(event.getPropertyName().equals("isActive")) {
                if(DragDropViewHandler.getInstance().getIsActive()) {
                    int res = GuidanceViewMapper.getItem(DragDropViewHandler.getInstance());
                    if(res != -1) {
                        MainActivity activity = (MainActivity)ContextProvider.getActivityContext();
                        View mainGuidanceLayout = activity.findViewById(R.id.mainGuidanceLayout);
                        ImageView guidanceView = (ImageView)mainGuidanceLayout.findViewById(R.id.guidanceView);
                        mainGuidanceLayout.setPadding(0, 0, 0, 0);
                        guidanceView.setImageResource(res);
                        mainGuidanceLayout.animate().alpha(1.0f).setDuration(750).start();

                        // Hide the drag hint again after a short delay if dragging is still going on
                        ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {
                            public void run() {
                                // If dragging ended within the 2000 ms, the else branch has
                                // already faded the overlay. This check avoids fading it a second
                                // time.
                                if (DragDropViewHandler.getInstance().getIsActive()) {
                                    removeGuidance();
                                }
                            } },
                            2000);

                    }
                } else {
                    removeGuidance();
                }
            }
        }
    }
}
