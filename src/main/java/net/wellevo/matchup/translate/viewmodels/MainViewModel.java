/*
 * Process-wide root view model that loads the language list and tracks which language is selected.
 * init() fetches all languages on the shared pool, sorts them by full name, keeps those with a
 * translation project and preselects the one whose code matches the device language. Selecting any
 * language other than English starts that language's own term loading, so setSelectedLanguage is
 * also what triggers LanguageViewModel.init(). A failed load is reported with a toast from a
 * continuation on the UI thread.
 */
package net.wellevo.matchup.translate.viewmodels;

import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.translate.models.LanguageDTO;
import net.wellevo.matchup.translate.models.LanguagesDTO;
import net.wellevo.matchup.translate.services.PootleService;
import net.wellevo.matchup.translate.services.RetrofitClient;
import net.wellevo.matchup.viewmodels.ContextProvider;

import retrofit.Response;

public class MainViewModel extends ViewModelBase {

    /**
     * Null until init() finishes; after that it holds only the valid languages, in sorted order.
     */
    private List<LanguageViewModel> languages;
    /**
     * Null until a language is chosen; init() sets it when a language code matches the device
     * language.
     */
    private LanguageViewModel selectedLanguage;


    /**
     * The single shared instance, created when getInstance() first loads InstanceHolder.
     */
    public static MainViewModel getInstance() {
        return MainViewModel.InstanceHolder.instance;
    }

    public void init() {
        final PootleService pootleService = RetrofitClient.getInstance().create(PootleService.class);
        // Runs on the shared pool because execute() blocks; any exception thrown here faults the
        // task and reaches the continuation below.
        Task.call(new Callable<LanguagesDTO>() {
            public LanguagesDTO call() throws Exception {
                Response<LanguagesDTO> response = pootleService.getLanguages().execute();

                LanguagesDTO result = response.body();
                // The device locale's language code, which is then compared with each
                // LanguageDTO.code.
                Locale current = ContextProvider.getApplicationContext().getResources().getConfiguration().locale;
                String currentLang = current.getLanguage();
                // Android reports Hebrew with the legacy "iw" code
                if (currentLang.equals("iw")){
                    currentLang = "he";
                }

                List<LanguageViewModel> languages = new ArrayList<>();
                // Sorts the DTO list in place with String.compareTo, which is case-sensitive and
                // goes by code unit, so "French" comes before "German" and any uppercase name
                // comes before a lowercase one.
                Collections.sort(result.objects, new Comparator<LanguageDTO>() {


                    @Override
                    public int compare(LanguageDTO lhs, LanguageDTO rhs) {
                        return lhs.fullname.compareTo(rhs.fullname);
                    }
                });

                // If several valid languages share the device code, the setter runs for each
                // match, and the last one in sorted order stays selected.
                for (LanguageDTO l : result.objects) {
                    LanguageViewModel languageViewModel = new LanguageViewModel(l);
                    if (languageViewModel.isValid()) {
                        languages.add(languageViewModel);

                        // The match is selected right away on this pool thread, so its term
                        // loading starts before the languages property is published.
                        if (languageViewModel.getLanguageCode().equals(currentLang)){
                            setSelectedLanguage(languageViewModel);
                        }
                    }
                }

                setLanguages(languages);

                return result;
            }
        }, ThreadHelper.ScheduledThreadPoolExecutor).continueWith(new Continuation<LanguagesDTO, Void>() {
            // Runs on the UI thread, which a Toast needs; a successful load needs nothing more
            // here.
            @Override
            public Void then(Task<LanguagesDTO> task) throws Exception {
                if (task.isFaulted()) {
                    Toast.makeText(ContextProvider.getApplicationContext(), "An error occurred, please try again later", Toast.LENGTH_LONG).show();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    public LanguageViewModel getSelectedLanguage() {
        return selectedLanguage;
    }

    /**
     * Selecting null clears the selection without loading anything.
     */
    public void setSelectedLanguage(LanguageViewModel selectedLanguage) {
        LanguageViewModel oldValue = this.selectedLanguage;
        this.selectedLanguage = selectedLanguage;

        // The language loads its terms only if firePropertyChange reports that it fired; English
        // is never initialised, so its term lists stay empty.
        boolean fired = firePropertyChange("selectedLanguage", oldValue, selectedLanguage);
        if (fired && selectedLanguage != null && !selectedLanguage.getLanguageCode().equals("en")) {
            selectedLanguage.init();
        }
    }

    public List<LanguageViewModel> getLanguages() {
        return languages;
    }

    public void setLanguages(List<LanguageViewModel> languages) {
        List<LanguageViewModel> oldValue = this.languages;
        this.languages = languages;
        firePropertyChange("languages", oldValue, languages);
    }

    private static class InstanceHolder {
        /**
         * Created when getInstance() first touches this class, and JVM class initialisation makes
         * that thread-safe.
         */
        public static MainViewModel instance = new MainViewModel();
    }
}
