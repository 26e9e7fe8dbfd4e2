/*
 * Response body of the unit list calls, with the unit records under objects.
 */
package net.wellevo.matchup.translate.models;

import java.util.List;

public class TermsUnitsDTO {

    public List<TermDTO> objects;
}
