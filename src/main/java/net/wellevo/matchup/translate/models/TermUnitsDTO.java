/*
 * Holds a list of unit strings under the units key.
 */
package net.wellevo.matchup.translate.models;

import java.util.List;

public class TermUnitsDTO {
    public List<String> units;
}
