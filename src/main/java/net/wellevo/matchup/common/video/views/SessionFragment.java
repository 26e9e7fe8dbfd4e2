/*
 * A session page whose view is an empty frame. Its owner calls onVisible, onHidden and
 * onPageScrolled, and the page passes these on to the shared VideoComponent.
 */
package net.wellevo.matchup.common.video.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.wellevo.matchup.common.video.VideoComponent;
import net.wellevo.matchup.common.video.VideoComponentView;

/**
 * One page of the video screen's pager: one session with one partner. The page is see-through; the
 * video under it is the activity's VideoComponentView, which moves with the page while it is dragged.
 * Leaving the page ends the session.
 */
public class SessionFragment extends Fragment {
    /**
     * True only between onVisible and onHidden; it makes onHidden end the session once and keeps
     * other pages from moving the video.
     */
    private boolean mVisible;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** This session became the pager's current page. */
    public void onVisible() {
        mVisible = true;
    }

    /** The pager moved on: the partner, if any, is told and dropped. */
    public void onHidden() {
        if (mVisible) {
            mVisible = false;
            // Runs once per visible spell, because the flag is cleared first and repeated onHidden
            // calls then do nothing.
            VideoComponent.getInstance().throwPeer();
        }
    }

    /** The page is being dragged by positionOffsetPixels; the video follows it. */
    public void onPageScrolled(int positionOffsetPixels) {
        VideoComponentView view = VideoComponent.getInstance().getView();
        if (mVisible && view != null) {
            // The view may be null, and the scroll is then dropped.
            view.scroll(positionOffsetPixels);
        }
    }
}
