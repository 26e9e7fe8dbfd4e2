/*
 * Holder for the blocked id list that BlockService serializes to JSON.
 */
package net.wellevo.matchup.services;

import java.util.List;

public class BlockListDTO {

    public List<String> BlockedGuys;

}
