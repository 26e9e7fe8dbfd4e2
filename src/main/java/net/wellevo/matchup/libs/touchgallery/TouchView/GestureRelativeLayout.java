/*
 * Relative layout that hands its own touch events to a gesture detector built from the listener
 * passed to setGestureListener. Until a listener is set, RelativeLayout's default handling
 * applies.
 */
package net.wellevo.matchup.libs.touchgallery.TouchView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class GestureRelativeLayout extends RelativeLayout {

    private  GestureDetector.OnGestureListener _gestureListener;
    private GestureDetector gestureDetector;

    public GestureRelativeLayout(Context context) {
        super(context);
    }

    public GestureRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GestureDetector.OnGestureListener get_gestureListener() {
        return _gestureListener;
    }


    public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
        this._gestureListener = gestureListener;
         gestureDetector=new GestureDetector(getContext(),gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean repeate=false;
        // With a detector present, every event, including the down event, is reported as consumed,
        // so the layout keeps receiving the rest of the gesture. The detector's own return value
        // is ignored.
        if(gestureDetector!=null)
            {gestureDetector.onTouchEvent(ev);repeate=true;}
        else
            repeate= super.onTouchEvent(ev);
        return repeate;
    }
}
