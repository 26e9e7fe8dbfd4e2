package net.wellevo.matchup.common;

import net.wellevo.matchup.dragdrop.DropView;

/**
 * Pairs a drop action with a resource id.
 */
public class DropCustomAction {
    public DropCustomAction(Action<DropView> action, int resource) {
        this.Resource = resource;
        this.Action = action;
    }

    public int Resource;
    public Action<DropView> Action;
}
