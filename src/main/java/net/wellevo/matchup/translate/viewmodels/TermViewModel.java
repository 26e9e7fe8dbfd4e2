/*
 * Represents one term card: its source text, its current target, its state and the suggestions
 * with their votes. The suggestions are stored as JSON in the unit's translator comment;
 * initSuggestions parses it into metaDataDTO and wraps each entry in a SuggestionViewModel.
 * addSuggestion and voteForSuggestion change metaDataDTO, serialize it back into the comment and
 * PATCH the unit on the shared pool. When one suggestion gets enough votes, its text becomes the
 * target and the state becomes translated. After each update call returns, onTermUpdated raises a
 * counter and skip() moves the selected language to the previous term.
 */
package net.wellevo.matchup.translate.viewmodels;

import bolts.Task;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.SharedPreferencesService;
import net.wellevo.matchup.translate.common.URIHelper;
import net.wellevo.matchup.translate.models.SuggestionMetaDataDTO;
import net.wellevo.matchup.translate.models.TermDTO;
import net.wellevo.matchup.translate.models.TermMetaDataDTO;
import net.wellevo.matchup.translate.models.UpdateTermDTO;
import net.wellevo.matchup.translate.services.PootleService;
import net.wellevo.matchup.translate.services.RetrofitClient;

import org.json.JSONObject;

import retrofit.Response;

public class TermViewModel extends ViewModelBase {

    /**
     * 200 is set only by markTranslationIfEnoughVoters; 0 is the filter LanguageViewModel uses to
     * fetch untranslated units.
     */
    public static final int STATE_TRANSLATED = 200;
    public static final int STATE_NOT_TRANSLATED = 0;
    /**
     * Sent back unchanged with every vote unless the vote threshold is reached.
     */
    private int state;

    /**
     * Starts as the empty string when built from an ID, until init() replaces it with the server's
     * target.
     */
    private String target;
    /**
     * Starts empty, so there are no suggestions to show before initSuggestions runs.
     */
    private List<SuggestionViewModel> availableSuggestions = new ArrayList<>();
    /**
     * Rebuilt by every initSuggestions call; sorting after a vote reorders
     * metaDataDTO.suggestions, not this list.
     */
    private List<SuggestionViewModel> suggestions;
    /**
     * Null until initSuggestions runs, which the ID constructor leaves to init(); both update
     * methods need it to be set.
     */
    private TermMetaDataDTO metaDataDTO;

    private String source;
    /**
     * Holds a bare ID or a full resource URI, depending on the constructor; server calls pass it
     * through URIHelper.getLastBitFromUrl, and skip() stores it as it is.
     */
    private final String mId;

    /**
     * Builds a placeholder that holds only the ID; init() loads the source, target, state and
     * suggestions.
     */
    public TermViewModel(String termId) {
        target = "";
        mId = termId;
    }


    /**
     * Builds a filled-in term from a unit that has already been fetched, and parses its
     * suggestions right away.
     */
    public TermViewModel(TermDTO termDTO) {
        this.source = termDTO.source_f;
        this.target = termDTO.target_f;
        this.mId = termDTO.resource_uri;
        this.state = termDTO.state;

        initSuggestions(termDTO.translator_comment);
    }

    // The translator comment carries the suggestions and their votes as JSON
    private void initSuggestions(String comment) {
        // Going through JSONObject first rejects text that isn't a JSON object; that failure, like
        // a null or empty comment, leaves metaDataDTO to the empty default below.
        if (comment != null && !comment.isEmpty()) {
            GsonBuilder gsonb = new GsonBuilder();
            Gson gson = gsonb.create();
            try {
                JSONObject j = new JSONObject(
                        comment);
                this.metaDataDTO = gson.fromJson(j.toString(), TermMetaDataDTO.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Makes sure metaDataDTO and its list exist, so later appends and lookups have a list to
        // work on.
        if (this.metaDataDTO == null) {
            this.metaDataDTO = new TermMetaDataDTO();
            this.metaDataDTO.suggestions = new ArrayList<>();
        }

        // Each wrapper shares its DTO with metaDataDTO.suggestions, so votes added through a
        // wrapper change the serialized data too.
        this.suggestions = new ArrayList<>();
        for (SuggestionMetaDataDTO s : this.metaDataDTO.suggestions) {
            this.suggestions.add(new SuggestionViewModel(s));
        }

        setAvailableSuggestions(suggestions);
    }

    /**
     * Only translator_comment is filled in: Gson leaves out the null target_f, and state is sent
     * as 0.
     */
    public void addSuggestion(final SuggestionMetaDataDTO suggestionMetaDataDTO) {
        Task.call(new Callable<Void>() {
            public Void call() throws Exception {
                // Appended before serializing so that the JSON includes it; if anything throws, it
                // is removed again and the local list goes back to how it was.
                metaDataDTO.suggestions.add(suggestionMetaDataDTO);
                UpdateTermDTO updateTermDTO = new UpdateTermDTO();
                GsonBuilder gsonb = new GsonBuilder();
                Gson gson = gsonb.create();
                try {
                    updateTermDTO.translator_comment = gson.toJson(metaDataDTO);

                    PootleService pootleService = RetrofitClient.getInstance().create(PootleService.class);
                    Response<Void> response = pootleService.updateUnit(URIHelper.getLastBitFromUrl(mId), updateTermDTO).execute();
                    onTermUpdated();
                    return response.body();
                } catch (Exception e) {
                    metaDataDTO.suggestions.remove(suggestionMetaDataDTO);
                    e.printStackTrace();
                }
                return null;
            }
        }, ThreadHelper.ScheduledThreadPoolExecutor);
    }

    /**
     * Records the vote locally at once, then, on the pool thread, re-sorts, checks the threshold
     * and PATCHes the comment, target and state together.
     */
    public void voteForSuggestion(final SuggestionViewModel selectedSuggestion) {
        selectedSuggestion.addVote();

        Task.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                UpdateTermDTO updateTermDTO = new UpdateTermDTO();
                GsonBuilder gsonb = new GsonBuilder();
                Gson gson = gsonb.create();

                // indexOf finds the DTO by equals, which SuggestionMetaDataDTO does not override,
                // so it matches the very object the wrapper holds.
                metaDataDTO.suggestions.get(metaDataDTO.suggestions.indexOf(selectedSuggestion.suggestionDTO)).voters = selectedSuggestion.getVoters();
                // Sorting must come first, because markTranslationIfEnoughVoters reads positions 0
                // and 1 as the leader and the runner-up.
                reorderSuggestions();
                markTranslationIfEnoughVoters();

                try {
                    updateTermDTO.translator_comment = gson.toJson(metaDataDTO);
                    // Sends the current target and state, which the threshold check may have just
                    // changed.
                    updateTermDTO.target_f = target;
                    updateTermDTO.state = state;

                    PootleService pootleService = RetrofitClient.getInstance().create(PootleService.class);
                    Response<Void> response = pootleService.updateUnit(URIHelper.getLastBitFromUrl(mId), updateTermDTO).execute();
                    onTermUpdated();
                    return response.body();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }, ThreadHelper.ScheduledThreadPoolExecutor);
    }

    /**
     * Once the server has taken a change: counts the term and moves on, on the UI thread.
     */
    private void onTermUpdated() {
        Task.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                SharedPreferencesService sharedPreferencesService = ServiceProvider.getInstance().getSharedPreferencesService();
                // Adds 1 to the stored value for each update call that returns.
                sharedPreferencesService.setTranslationPercentage(sharedPreferencesService.getTranslationPercentage() + 1);

                // UI_THREAD_EXECUTOR makes skip(), and the currentTerm change it fires, run on the
                // UI thread.
                skip();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Expects a sorted, non-empty list; voteForSuggestion makes sure of both, since the suggestion
     * that got the vote is in it.
     */
    private void markTranslationIfEnoughVoters() {
        SuggestionMetaDataDTO topSuggestion = metaDataDTO.suggestions.get(0);
        SuggestionMetaDataDTO secondPlaceSuggestion = null;
        if (metaDataDTO.suggestions.size() > 1) {
            secondPlaceSuggestion = metaDataDTO.suggestions.get(1);
        }

        // Need at least 5 votes and at least twice (integer ratio) the runner-up's votes
        if (topSuggestion.voters.size() >= 5 && (secondPlaceSuggestion == null || secondPlaceSuggestion.voters.size() == 0 || topSuggestion.voters.size() / secondPlaceSuggestion.voters.size() >= 2)) {
            // For example, 6 votes against 3 gives 6/3 = 2 and passes, while 5 against 3 gives 1
            // and fails; with no runner-up, or one with 0 votes, 5 votes are enough.
            this.target = topSuggestion.text;
            this.state = STATE_TRANSLATED;
        }
    }

    // Sorts suggestions by vote count, most votes first
    private void reorderSuggestions() {
        // Collections.sort is stable, so suggestions with equal votes keep their earlier order; a
        // null entry or voter list counts as 0 votes.
        Collections.sort(metaDataDTO.suggestions, new Comparator<SuggestionMetaDataDTO>() {
            @Override
            public int compare(SuggestionMetaDataDTO lhs, SuggestionMetaDataDTO rhs) {
                int lhsVotes = lhs == null || lhs.voters == null ? 0 : lhs.voters.size();
                int rhsVotes = rhs == null || rhs.voters == null ? 0 : rhs.voters.size();
                // Returns 1 when lhs has fewer votes, which puts larger counts first: 3 against 7
                // gives 1, so the 7-vote suggestion sorts ahead.
                return lhsVotes < rhsVotes ? 1 : lhsVotes == rhsVotes ? 0 : -1;
            }
        });
    }

    /**
     * Acts on the selected language's current term, which need not be this object, so a language
     * must be selected and have a current term. Example: with 3 terms and the current one at index
     * 2, index 1 becomes current; at index 0 the current term stays as it is.
     */
    public void skip() {
        LanguageViewModel languageViewModel = MainViewModel.getInstance().getSelectedLanguage();
        List<TermViewModel> availableTerms = languageViewModel.getAvailableTerms();
        TermViewModel currentTerm = languageViewModel.getCurrentTerm();

        // The term is marked before moving, so the next load leaves it out even when it is first
        // in the list and no move happens.
        ServiceProvider.getInstance().getSharedPreferencesService().markAsTranslated(currentTerm.mId);
        int idx = availableTerms.indexOf(currentTerm) - 1;
        if (idx >= 0) {
            languageViewModel.setCurrentTerm(availableTerms.get(idx));

        }
    }


    public List<SuggestionViewModel> getAvailableSuggestions() {
        return availableSuggestions;
    }

    public void setAvailableSuggestions(List<SuggestionViewModel> availableSuggestions) {
        List<SuggestionViewModel> oldValue = this.availableSuggestions;
        this.availableSuggestions = availableSuggestions;
        firePropertyChange("availableSuggestions", oldValue, availableSuggestions);
    }

    /**
     * Loads the unit by ID on the pool thread and fills in the fields; the task is not returned,
     * so callers can't wait for it or see its errors.
     */
    public void init() {
        Task.call(new Callable<TermDTO>() {
            @Override
            public TermDTO call() throws Exception {
                PootleService pootleService = RetrofitClient.getInstance().create(PootleService.class);
                Response<TermDTO> response = pootleService.getTermUnit(URIHelper.getLastBitFromUrl(mId)).execute();

                TermDTO result = response.body();

                // setState and setSource fire changes from this pool thread, while setTarget fires
                // none.
                setState(result.state);
                setSource(result.source_f);
                setTarget(result.target_f);
                initSuggestions(result.translator_comment);

                return result;
            }
        }, ThreadHelper.ScheduledThreadPoolExecutor);

    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        String oldValue = this.source;
        this.source = source;
        firePropertyChange("source", oldValue, source);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        Integer oldValue = this.state;
        this.state = state;
        firePropertyChange("state", oldValue, state);
    }

    /**
     * Unlike the other setters, this one fires no property change.
     */
    public void setTarget(String target) {
        this.target = target;
    }
}
