/*
 * Plain AbsoluteLayout that gives every drop view no-op animateOut and animateIn hooks, so code
 * working on DropViewBase instances can call them; DropView and its subclasses override them.
 */
package net.wellevo.matchup.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

public class DropViewBase extends AbsoluteLayout {

    public DropViewBase(Context context) {
        super(context);
    }

    public DropViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DropViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void animateOut() {
    }

    ;

    public void animateIn() {
    }

    ;
}
