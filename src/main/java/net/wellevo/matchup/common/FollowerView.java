package net.wellevo.matchup.common;

import android.content.Context;

import net.wellevo.matchup.viewmodels.FollowerViewModel;

/**
 * Interaction row for a follower, using the interactive base mode.
 */
public class FollowerView extends InteractionViewBase<FollowerViewModel> {

    public FollowerView(Context context, int layout) {
        super(context, layout, true);
    }
}
