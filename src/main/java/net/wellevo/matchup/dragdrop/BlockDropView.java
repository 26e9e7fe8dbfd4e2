/*
 * Both init and finish ask the block service about the dragged user's id at that moment, so the
 * icon and the action follow the current block list.
 */
package net.wellevo.matchup.dragdrop;

import android.content.Context;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import net.wellevo.matchup.commands.BlockCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.services.ServiceProvider;

/**
 * Dropping the user here blocks them. A user already blocked opens with the chosen icon, and a
 * repeat drop sends no second block.
 */
public class BlockDropView extends DropView {

    public BlockDropView(Context context, AbsoluteLayout.LayoutParams defaultParams) {
        super(context, defaultParams);
    }

    private boolean getIsBlocked() {
        return ServiceProvider.getInstance().getBlockService().Contains(DragDropViewHandler.getInstance().getUserId());
    }

    @Override
    public void init() {
        super.init();
        // Runs after super.init, so the chosen icon is the last image set.
        if (getIsBlocked()) {
            ((ImageView) this.findViewById(R.id.imageView)).setImageResource(this.getChosenResource());
        }
    }

    @Override
    public void finish() {
        // Skips the command when the user is already in the block list.
        if (!getIsBlocked()) {
            BlockCommandHandler.Block(DragDropViewHandler.getInstance().getUserId());
        }

        super.finish();
    }
}
