/*
 * Declares a callback contract with one method for each vertical scroll direction, up or down.
 */
package net.wellevo.matchup.controls.fab;

public interface ScrollDirectionListener {
    void onScrollUp();
    void onScrollDown();
}
