/*
 * Nearby search result: a page of string results plus location and accuracy as text.
 */
package net.wellevo.matchup.models;

public class NearbyFilterResult {
    public StringPagedResultsDTO Results;
    public String Location;
    public String Accuracy;
}
