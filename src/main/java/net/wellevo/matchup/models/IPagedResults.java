/*
 * Interface that exposes paged results as a plain Object array through GetResults.
 */
package net.wellevo.matchup.models;

public interface IPagedResults {
    public Object[] GetResults();
}
