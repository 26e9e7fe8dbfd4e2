/*
 * Data holder carrying one public list of strings, NearbyGuys.
 */
package net.wellevo.matchup.services;

import java.util.List;

public class NearbyListDTO {
    public List<String> NearbyGuys;
}
