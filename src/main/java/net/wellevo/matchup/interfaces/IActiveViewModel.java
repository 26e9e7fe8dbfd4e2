/*
 * Callback pair for the moments a view model is shown and hidden.
 */
package net.wellevo.matchup.interfaces;

/**
 * A view model told when it becomes the shown one and when it stops being shown.
 */
public interface IActiveViewModel {
    void OnActivated();

    void OnDeactivated();
}
