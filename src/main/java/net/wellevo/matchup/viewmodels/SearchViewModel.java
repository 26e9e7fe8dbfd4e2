/*
 * Searches users by name prefix against "api/Users/Search", paging through string results with
 * continuation tokens. The constructor marks the init task as initialized, so activation does not
 * start a search on its own. Setting a prefix clears the results and paging state. Each page
 * request carries the prefix and the current token, and blocked names are filtered out of the
 * results. A message is shown for an empty page or a ResponseException.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.http.data.ResponseException;
import net.wellevo.matchup.http.data.UserSearchPagedRequest;
import net.wellevo.matchup.interfaces.IActiveViewModel;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.models.PagedResultsDTO;
import net.wellevo.matchup.models.StringPagedResultsDTO;
import net.wellevo.matchup.services.ServiceProvider;

public class SearchViewModel extends APIResultsViewModel<UserSearchPagedRequest, String> implements IActiveViewModel {
    public SearchViewModel() {
        this.setTypeOfResponse(StringPagedResultsDTO.class);
        this.getInitTask().getTaskState().setIsInitialized(true);
    }

    @Override
    protected void OnSuccess(PagedResultsDTO<?> results) {
        // A null page shows no message; only a non-null page with zero items does, and both still
        // reach the base handling.
        if (results != null && results.Results.length == 0) {
            MatchupCrouton.makeText(ContextProvider.getActivityContext(), "No results found.", Style.INFO).show();
        }

        super.OnSuccess(results);
    }

    @Override
    protected void OnError(Exception ex) {
        // Only a ResponseException shows the alert; other exceptions go to the base quietly.
        if (ex instanceof ResponseException) {
            MatchupCrouton.makeText(ContextProvider.getActivityContext(), "An error occurred. Please try again.", Style.ALERT).show();
        }
        super.OnError(ex);
    }

    @Override
    protected UserSearchPagedRequest GetRequest() {
        UserSearchPagedRequest userSearchPagedRequest = new UserSearchPagedRequest();
        userSearchPagedRequest.Prefix = this.getPrefix();
        // A null token, as left by setPrefix, asks for the first page and makes the base replace
        // the list.
        userSearchPagedRequest.ContinuationToken = this.getContinuationToken();
        return userSearchPagedRequest;
    }

    @Override
    protected boolean ShouldShowViewModel(String item) {
        // Names the block service contains are dropped by Filter, so blocked users never appear in
        // the results.
        return !ServiceProvider.getInstance().getBlockService().Contains(item);
    }

    @Override
    protected String GetViewModel(Object result) {
        // Results are plain strings; a non-string result throws ClassCastException.
        return (String) result;
    }

    @Override
    protected String GetApi() {
        return "api/Users/Search";
    }

    private String prefix;
    public String getPrefix() {
        return this.prefix;
    }
    /**
     * Fires "prefix" even when the value is unchanged, and does not start a search itself.
     */
    public void setPrefix(String prefix) {
        String oldPrefix = this.prefix;
        this.prefix = prefix;
        this.firePropertyChange("prefix", oldPrefix, this.prefix);

        // Reset the results and paging state for the new prefix.
        this.clear();
        this.setContinuationToken(null);
        this.setHasMoreResults(false);
    }

    @Override
    public Task NextPage(int page) {
        // Clears the stored init task, then marks the task getInitTask returns as affecting
        // progress, before the base class runs the page request.
        this.setInitTask(null);
        ((HttpResultTask) this.getInitTask()).setAffectsProgress(true);
        return super.NextPage(page);
    }
}
