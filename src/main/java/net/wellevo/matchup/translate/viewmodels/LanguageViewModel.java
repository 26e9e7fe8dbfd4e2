/*
 * Wraps one language from the language list and loads the terms in it that are still to be
 * translated. init() chains two background steps: first it fetches the language's first
 * translation project, then it fetches the untranslated units of that project's first store. Units
 * whose IDs are already stored in shared preferences are dropped, and the rest become
 * TermViewModels in availableTerms. currentTerm starts at the last of them, and
 * TermViewModel.skip() walks backwards through the list, firing a property change at each step.
 */
package net.wellevo.matchup.translate.viewmodels;

import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.translate.common.URIHelper;
import net.wellevo.matchup.translate.models.LanguageDTO;
import net.wellevo.matchup.translate.models.TermDTO;
import net.wellevo.matchup.translate.models.TermsUnitsDTO;
import net.wellevo.matchup.translate.models.TranslationProjectDTO;
import net.wellevo.matchup.translate.services.PootleService;
import net.wellevo.matchup.translate.services.RetrofitClient;
import net.wellevo.matchup.viewmodels.ContextProvider;

import retrofit.Response;

public class LanguageViewModel extends ViewModelBase {

    /**
     * The source record; toString, getLanguageCode, getFullName and isValid all read from it on
     * every call.
     */
    private final LanguageDTO mLanguageDTO;
    /**
     * Starts empty, so callers see an empty list rather than null until init() replaces it.
     */
    private List<TermViewModel> availableTerms = new ArrayList<>();
    private TermViewModel currentTerm;
    private String mId;


    public LanguageViewModel(LanguageDTO langDTO) {
        mLanguageDTO = langDTO;
        mId = URIHelper.getLastBitFromUrl(langDTO.resource_uri);
    }

    /**
     * init() reads translation_projects.get(0), so a language without any project can't load;
     * MainViewModel lists only the languages that pass this check.
     */
    public boolean isValid(){
        return mLanguageDTO.translation_projects != null && mLanguageDTO.translation_projects.size() > 0;
    }

    public TermViewModel getCurrentTerm() {
        return currentTerm;
    }

    /**
     * Fires a change with the old and new values, so listeners follow each move made by skip().
     */
    public void setCurrentTerm(TermViewModel currentTerm) {
        TermViewModel oldValue = this.currentTerm;
        this.currentTerm = currentTerm;
        firePropertyChange("currentTerm", oldValue, currentTerm);
    }

    public List<TermViewModel> getAvailableTerms() {
        return availableTerms;
    }

    public void setAvailableTerms(List<TermViewModel> availableTerms) {
        List<TermViewModel> oldValue = this.availableTerms;
        this.availableTerms = availableTerms;
        firePropertyChange("availableTerms", oldValue, availableTerms);
    }

    /**
     * Any view that shows these objects through toString displays the language's full name.
     */
    public String toString() {
        return mLanguageDTO.fullname;
    }

    public void init() {
        // Created once here and captured by both steps of the task chain.
        final PootleService pootleService = RetrofitClient.getInstance().create(PootleService.class);
        // The first step runs on the shared pool because execute() blocks on the network.
        Task.call(new Callable<TranslationProjectDTO>() {
            public TranslationProjectDTO call() throws Exception {
                String project = mLanguageDTO.translation_projects.get(0);
                TranslationProjectDTO projectDTO = null;
                // A null or empty project URI gives a null result, which the next step treats as a
                // project with no stores.
                if (project != null && !project.isEmpty()) {
                    Response<TranslationProjectDTO> response = pootleService.getTranslationProject(URIHelper.getLastBitFromUrl(project)).execute();
                    projectDTO = response.body();
                }

                return projectDTO;
            }
        }, ThreadHelper.ScheduledThreadPoolExecutor).continueWith(new Continuation<TranslationProjectDTO, TermsUnitsDTO>() {
            // No executor is given, so Bolts runs this step right after the first one, off the UI
            // thread, and it can block on the network too.
            @Override
            public TermsUnitsDTO then(Task<TranslationProjectDTO> task) throws Exception {
                // A faulted first step also has a null result, so a network error shows the same
                // toast as a project with no stores.
                List<String> stores = task.getResult() == null ? null : task.getResult().stores;

                if (stores == null || stores.size() == 0){
                    // This runs on a pool thread, which has no Looper for a Toast.
                    ContextProvider.getActivityContext().runOnUiThread(new Runnable() { public void run() {
                    Toast.makeText(ContextProvider.getApplicationContext(), "An error occurred, please try again later", Toast.LENGTH_LONG).show();
                    } });
                    // Returning null ends the chain, and availableTerms and currentTerm keep their
                    // earlier values.
                    return null;
                }

                String store = stores.get(0);
                String id = URIHelper.getLastBitFromUrl(store);
                Response<TermsUnitsDTO> response = null;
                try {
                    // State 0 asks for untranslated units only; a failed request is printed and
                    // ends the chain with null, leaving the term lists unchanged.
                    response = pootleService.getTerms(id, 0).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                TermsUnitsDTO body = response.body();


                // Holds the IDs that skip() recorded with markAsTranslated, so a skipped or voted
                // term does not come back on the next load.
                Set<String> translatedStrings = ServiceProvider.getInstance().getSharedPreferencesService().getTranslatedStrings();
                ArrayList<TermViewModel> result = new ArrayList<TermViewModel>();

                // Skip terms this user has already handled
                for (TermDTO s : body.objects) {
                    String termFid = URIHelper.getLastBitFromUrl(s.resource_uri);

                    if (!translatedStrings.contains(termFid)) {
                        // Only the ID is known at this point; the term's source, target and
                        // suggestions come from its own init().
                        TermViewModel termViewModel = new TermViewModel(termFid);
                        result.add(termViewModel);
                    }
                }

                // availableTerms is set before currentTerm because skip() looks up the current
                // term's index in this list.
                setAvailableTerms(result);
                // Skip goes from a card to the one before it, so the stack starts at the last card.
                if (!result.isEmpty()) setCurrentTerm(result.get(result.size() - 1));



                // Becomes the task's result; no further step reads it.
                return body;
            }
        });
    }


    /**
     * MainViewModel compares this with the device language code and with "en" to decide whether to
     * run init().
     */
    public String getLanguageCode() {
        return mLanguageDTO.code;
    }

    public String getFullName() {
        return mLanguageDTO.fullname;
    }
}
