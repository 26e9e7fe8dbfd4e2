/*
 * Contract the helper casts its owner adapter to, queried by adapter position and by the count of
 * checked items.
 */
package net.wellevo.matchup.libs.multichoiceadapter;

/**
 * Implemented by adapters that let the user check several items; MultiChoiceAdapterHelper asks
 * them which items can be checked and what the action mode title is.
 */
public interface MultiChoiceAdapter {
    /**
     * Gets adapter positions with list header rows already subtracted, and only positions inside
     * the adapter's count.
     */
    boolean isItemCheckable(int position);

    String getActionModeTitle(int selectCount);
}
