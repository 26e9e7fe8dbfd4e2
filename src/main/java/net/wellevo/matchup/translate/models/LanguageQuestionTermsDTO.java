/*
 * Wraps a list of per-language fire, help and stop term records.
 */
package net.wellevo.matchup.translate.models;

import java.util.List;

public class LanguageQuestionTermsDTO {
    public List<LanguageQuestionTermDTO> terms;
}
