/*
 * Keeps a paged list of item view models, turning each raw result of a page into an item through
 * GetViewModel and merging it into the list through Filter. Loading starts with Init, which calls
 * the subclass's NextPage(0) with a null continuation token when the init task state asks for
 * initialization. OnSuccess then merges the page and stores the returned token and more-results
 * flag, and OnComplete publishes the token. Most list edits end by setting the continuation token
 * to its own value, which fires a "continuationToken" change that observers can treat as a
 * list-changed signal. Activation state is held here and pushed to registered listeners.
 */
package net.wellevo.matchup.viewmodels;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.activities.adapters.ResultsViewModelsHolder;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.helpers.date.DateHelper;
import net.wellevo.matchup.helpers.date.Timespan;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.interfaces.IActiveViewModel;
import net.wellevo.matchup.interfaces.IResultsViewModel;
import net.wellevo.matchup.models.PagedResultsDTO;

public abstract class ResultsViewModelBase<ViewModel> extends ViewModelBase implements IResultsViewModel, IActiveViewModel
{
    /**
     * When true, Filter inserts each accepted item at index 0, so with existing [a] a page [b, c]
     * yields [c, b, a].
     */
    protected boolean isInverted = false;

    public ResultsViewModelBase() {
        // Every instance registers itself in the shared holder during construction, before any
        // subclass constructor body has run.
        ResultsViewModelsHolder.getInstance().Add(this);
    }

    private boolean _isActive;
    /**
     * Kept in insertion order; adding the same listener twice makes it fire twice, and remove
     * drops only its first occurrence.
     */
    private List<Action<Boolean>> _listeners = new ArrayList<Action<Boolean>>();

    public void addActivationListener(Action<Boolean> listener)
    {
        _listeners.add(listener);
    }

    public void removeActivationListener(Action<Boolean> listener)
    {
        _listeners.remove(listener);
    }

    public void clearActivationListeners() {
        _listeners.clear();
    }

    // Passes the current activation state to every registered listener.
    public void raiseActivationEvent() {
        for (Action<Boolean> listener : _listeners) {
            listener.perform(_isActive);
        }
    }

    /**
     * Empty here; SearchViewModel overrides it to show an alert.
     */
    protected void OnError(Exception ex) {}
    /**
     * A null page ends paging: the token is cleared and hasMoreResults set false, leaving the list
     * as it is. With no token held (a first page) and items present, the list is cleared first, so
     * a reload replaces the items instead of appending to them.
     */
    protected void OnSuccess(PagedResultsDTO<?> results)  {
        if (results != null) {
            if (getContinuationToken() == null && _results.size() > 0) {
                clear();
            }
            AddViewModels(results);
            // Written to the fields directly, so no change event fires here; OnComplete re-sets
            // the token through its setter.
            continuationToken = results.ContinuationToken;
            hasMoreResults = results.HasMoreResults;
        } else {
            continuationToken = null;
            hasMoreResults = false;
        }
    }

    /**
     * Fires "continuationToken" for the value OnSuccess stored silently.
     */
    protected void OnComplete() {
        setContinuationToken(continuationToken);
    }

    /**
     * Rebuilds the list from scratch by passing every current item through ShouldShowViewModel
     * into a fresh list, dropping items that are now hidden or duplicated. When inverted, this
     * also reverses the order, so [a, b] becomes [b, a].
     */
    public void Filter()
    {
        Filter(new ArrayList<ViewModel>(), getResults());
        setContinuationToken(getContinuationToken());
        setHasMoreResults(getHasMoreResults());
    }

    /// <summary>
    /// Adds the shown, not yet contained items of addedResults to rawresults
    /// (at the front when inverted) and makes rawresults the results collection.
    /// </summary>
    protected void Filter(List<ViewModel> rawresults, List<ViewModel> addedResults)
    {
        // Update results collection
        for (ViewModel item : addedResults)
        {
            // contains uses equals, so an item already in the list, or repeated earlier in the
            // same page, is skipped.
            if (ShouldShowViewModel(item) && !rawresults.contains(item))
            {
                if (isInverted) {
                    rawresults.add(0, item);
                } else {
                    rawresults.add(item);
                }
            }
        }

        // This always fires "results", even when rawresults is the list already held, as it is
        // when AddViewModels passes _results.
        setResults(rawresults);
        this.onResultsCollectionChanged();
    }

    protected String continuationToken;
    private boolean hasMoreResults;

    protected void AddViewModels(PagedResultsDTO<?> results)
    {
        Object[] items = results.Results;
        ArrayList<ViewModel> rawresults = new ArrayList<ViewModel>();
        for (Object item : items)
        {
            ViewModel vm = GetViewModel(item);

            rawresults.add(vm);
        }

        // Merges into the live list in place, so existing items stay and the new ones are
        // appended, or prepended when inverted.
        Filter(this._results, rawresults);
    }

    protected boolean ShouldShowViewModel(ViewModel item) {
        return true;
    }

    protected abstract ViewModel GetViewModel(Object result);

    protected void onResultsCollectionChanged() {
    }

    public abstract Task NextPage(int page);

    @Override
    public void Init() {
        // Does nothing when the task state reports that no initialization is required. Nulling the
        // token makes the request ask for the first page and makes OnSuccess replace the current
        // items.
        if (!getInitTask().getTaskState().NoInitializationRequired()) {
            continuationToken = null;
            this.NextPage(0);
        }
    }

    public void RefreshWithThreshold(Timespan timeSpan) {
        Timespan time = DateHelper.getAmountOfTimeUtc(getInitTask().getTaskState().getLastInitTime());
        // Refreshes when no elapsed time can be computed or when it compares greater than the
        // threshold; an equal span does not refresh.
        if (time == null || time.compareTo(timeSpan) > 0) {
            this.Refresh();
        }
    }

    public void Refresh()
    {
        // Scrolls to the top with a change event and resets the task state before Init, so that
        // Init's check runs against the reset state.
        setScrollIndex(0, true);
        getInitTask().getTaskState().reset();
        this.Init();
    }

    public void add(int index, ViewModel viewModel)
    {
        // Copies into a new list so that setResults fires "results" with a distinct list;
        // ArrayList.add throws if index is outside 0..size.
        ArrayList<ViewModel> newResults = new ArrayList<ViewModel>(this.getResults());
        newResults.add(index, viewModel);
        setResults(newResults);
        setContinuationToken(getContinuationToken());
    }

    public void add(ViewModel viewModel)
    {
        // Edits the list in place without a "results" event; re-setting the token fires the only
        // change notification.
        this.getResults().add(viewModel);
        setContinuationToken(getContinuationToken());
    }

    public abstract Task getInitTask();

    protected abstract void setInitTask(Task newValue);

    public void clear()
    {
        // Items that are ViewModelBase instances get their dirty flag cleared before they leave
        // the list.
        for (ViewModel item : this.getResults()) {
            if (item instanceof ViewModelBase) {
                ((ViewModelBase) item).setIsDirty(false);
            }
        }

        this.getResults().clear();
        setContinuationToken(getContinuationToken());
    }

    public void remove(ViewModel viewModel)
    {
        this.getResults().remove(viewModel);
        setContinuationToken(getContinuationToken());
    }

    public void set(int index, ViewModel viewModel)
    {
        this.getResults().set(index, viewModel);
        setContinuationToken(getContinuationToken());
    }

    private int visibleItemCount;
    public int getVisibleItemCount() {
        return this.visibleItemCount;
    }

    public void setVisibleItemCount(int value) {

        Integer oldCount = this.visibleItemCount;
        this.visibleItemCount = value;
        this.firePropertyChange("visibleItemCount", oldCount, this.visibleItemCount);
    }

    @Override
    public boolean getIsInitialized() {
        // Initialized exactly when the task state reports that no initialization is required.
        return getInitTask().getTaskState().NoInitializationRequired();
    }
    public boolean getIsInitializing() {
        // Counts both a running initialization and one that is waiting to start.
        return getInitTask().getTaskState().getIsInitializing() || getInitTask().getTaskState().getIsWaitingForInitialization();
    }

    protected List<ViewModel> _results = new ArrayList<ViewModel>();
    public List<ViewModel> getResults()
    {
        return _results;
    }

    public void setResults(List<ViewModel> value)
    {
        Object oldValue = OLD_VALUE;
        _results = value;
        this.firePropertyChange("results", oldValue, value);
    }

    private Parcelable parcelable;

    public Parcelable getParcelable() {
        return this.parcelable;
    }

    public void setParcelable(Parcelable parcelable) {
        this.parcelable = parcelable;
    }

    protected int scrollIndex;
    public int getScrollIndex() {
        return this.scrollIndex;
    }

    /**
     * With firePropertyChanged false, the index is updated silently.
     */
    public void setScrollIndex(int value, boolean firePropertyChanged) {
        if (firePropertyChanged) {
            Object oldValue = OLD_VALUE;
            this.scrollIndex = value;
            this.firePropertyChange("scrollIndex", oldValue, value);
        } else {
            this.scrollIndex = value;
        }
    }

    @Override
    public boolean getHasMoreResults()
    {
        return hasMoreResults;
    }

    public void setHasMoreResults(boolean value)
    {
        Object oldValue = OLD_VALUE;
        hasMoreResults = value;
        this.firePropertyChange("hasMoreResults", oldValue, value);
    }

    public String getContinuationToken()
    {
        return continuationToken;
    }

    public void setContinuationToken(String value)
    {
        Object oldValue = OLD_VALUE;
        this.continuationToken = value;
        this.firePropertyChange("continuationToken", oldValue, value);
    }

    @Override
    public void OnActivated() {
        super.OnActivated();

        _isActive = true;

        // The load and the listener call happen only when initialization is required, so
        // activating an already loaded model does not notify listeners.
        if (!getInitTask().getTaskState().NoInitializationRequired()) {
            this.Init();
            this.raiseActivationEvent();
        }
    }

    @Override
    public void OnDeactivated() {
        super.OnDeactivated();

        // Unlike activation, deactivation always notifies listeners.
        _isActive = false;
        this.raiseActivationEvent();
    }

    public boolean getIsActive() {
        return _isActive;
    }
}
