package net.wellevo.matchup.libs.multichoiceadapter;

/**
 * What a tap on an item does while the selection action mode is open: toggle its selection, or
 * open it as it would outside the action mode.
 */
public enum ItemClickInActionModePolicy {
    SELECT,
    OPEN
}
