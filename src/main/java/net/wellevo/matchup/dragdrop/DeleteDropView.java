/*
 * Whether this drop view is offered depends on canCoerce. On drop, finish runs the drag's custom
 * action with this view, then the base finish.
 */
package net.wellevo.matchup.dragdrop;

import android.content.Context;
import android.widget.AbsoluteLayout;

import net.wellevo.matchup.common.DropCustomAction;

/**
 * Shown only when the drag was started with a custom drop action (a conversation or notification
 * row); dropping the user here runs that action, which deletes the row.
 */
public class DeleteDropView extends DropView {

    public DeleteDropView(Context context, AbsoluteLayout.LayoutParams defaultParams) {
        super(context, defaultParams);
    }

    @Override
    protected boolean canCoerce() {
        // False when the drag carries no custom action.
        return DragDropViewHandler.getInstance().getCustomDropViewAction() != null;
    }

    @Override
    public void finish() {
        // Read now: FinishDragDrop clears the custom action at the end of the drag.
        DropCustomAction customAction = DragDropViewHandler.getInstance().getCustomDropViewAction();
        // The action object and its Action field are both checked, so either may be null.
        if (customAction != null && customAction.Action != null) {
            customAction.Action.perform(this);
        }

        super.finish();
    }
}
