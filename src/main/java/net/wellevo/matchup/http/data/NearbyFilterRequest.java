/*
 * Plain request record of three public strings. It holds no logic and checks no format.
 */
package net.wellevo.matchup.http.data;

/**
 * Body of a nearby page request: the page's token, the user's location as WKT "POINT(lon lat)" and
 * the online filter ("Online"/"Offline").
 */
public class NearbyFilterRequest {
    public String ContinuationToken;
    public String Location;
    public String Filter;
}
