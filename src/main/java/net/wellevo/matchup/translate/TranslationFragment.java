/*
 * Fragment that only stores a LanguageViewModel, set through a chained setter and read back
 * through a getter. It builds no view of its own.
 */
package net.wellevo.matchup.translate;

import android.support.v4.app.Fragment;

import net.wellevo.matchup.translate.viewmodels.LanguageViewModel;

public class TranslationFragment extends Fragment {
    private LanguageViewModel languageDTO;

    public LanguageViewModel getLanguageDTO() {
        return languageDTO;
    }

    public TranslationFragment setLanguageDTO(LanguageViewModel languageDTO) {
        this.languageDTO = languageDTO;
        return this;
    }
}
