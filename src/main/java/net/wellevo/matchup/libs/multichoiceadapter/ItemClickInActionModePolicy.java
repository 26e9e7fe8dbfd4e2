/*
 * Holds the single tap behaviour that MultiChoiceAdapterHelper checks in onItemClick.
 */
package net.wellevo.matchup.libs.multichoiceadapter;

/**
 * What a tap on an item does while the selection action mode is open: toggle its selection.
 */
public enum ItemClickInActionModePolicy {
    SELECT
}
