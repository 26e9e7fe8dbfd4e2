/*
 * Data holder carrying a list of operation strings.
 */
package net.wellevo.matchup.services;

import java.util.List;

public class AuditListDTO {

    public List<String> Operations;

}
