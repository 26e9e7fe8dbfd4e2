/*
 * Contract for paged result lists: start loading, then query the state.
 */
package net.wellevo.matchup.interfaces;

/**
 * A view model that loads a list of results, page by page.
 */
public interface IResultsViewModel {
    void Init();

    boolean getIsInitialized();

    boolean getHasMoreResults();
}
