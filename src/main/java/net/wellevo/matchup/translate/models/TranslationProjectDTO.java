/*
 * Translation project response; LanguageViewModel reads only the first of its store URIs.
 */
package net.wellevo.matchup.translate.models;

import java.util.List;

public class TranslationProjectDTO {

    public List<String> stores;
}
