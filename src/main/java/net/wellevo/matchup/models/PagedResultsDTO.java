/*
 * One page of results, with a continuation token and a nullable more-results flag.
 */
package net.wellevo.matchup.models;

public class PagedResultsDTO<T> {
    public T[] Results;
    public String ContinuationToken;
    public Boolean HasMoreResults;
}
