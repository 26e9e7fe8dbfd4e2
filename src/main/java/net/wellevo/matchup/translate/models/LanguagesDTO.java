/*
 * Response body of getLanguages, with the language records under the objects key.
 */
package net.wellevo.matchup.translate.models;

import java.util.List;

public class LanguagesDTO {

    public List<LanguageDTO> objects;

}
