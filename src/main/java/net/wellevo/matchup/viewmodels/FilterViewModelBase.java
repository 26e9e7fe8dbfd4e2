/*
 * Pages through user ids loaded from the subclass's GetApi, sending the continuation token and the
 * last known location. One HttpResultTask is built lazily and reused. Each page load resets its
 * state and runs it again, and onBeforeRun rebuilds its body so that every run carries the current
 * token. On success the account location is updated, the current user's id is moved to the front
 * of the first page, and the result may be saved to shared preferences. Init first shows any
 * retained result, while the retain status steps from Waiting to Loaded to Saved.
 */
package net.wellevo.matchup.viewmodels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.http.data.NearbyFilterRequest;
import net.wellevo.matchup.http.data.RetainStatus;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.models.NearbyFilterResult;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.UserLocationService;

public abstract class FilterViewModelBase extends ResultsViewModelBase<String> {
    /**
     * HandleRetain moves the status from Waiting to Loaded once it has read the stored value, and
     * OnSuccess moves it to Saved after writing; while the status is still Waiting, OnSuccess
     * stores nothing.
     */
    private RetainStatus _retainStatus = RetainStatus.Waiting;

    public FilterViewModelBase() {
        setTypeOfResponse(NearbyFilterResult.class);
    }

    /**
     * A new request is built for each run; the token is null for the first page, and the location
     * is whatever the location service last recorded.
     */
    protected NearbyFilterRequest GetRequest() {
        NearbyFilterRequest request = new NearbyFilterRequest();
        request.ContinuationToken = getContinuationToken();
        UserLocationService userLocationService = ServiceProvider.getInstance().getUserLocationService();
        request.Location = userLocationService.getLastKnownLocation();
        return request;
    }

    @Override
    protected boolean ShouldShowViewModel(String result) {
        return !ServiceProvider.getInstance().getBlockService().Contains(result);
    }

    @Override
    protected String GetViewModel(Object result) {
        return (String) result;
    }

    private boolean shownMaxGuysLoaded;

    public boolean getShownMaxGuysLoaded() {
        return shownMaxGuysLoaded;
    }

    public void setShownMaxGuysLoaded(boolean shownMaxGuysLoaded) {
        Boolean oldValue = this.shownMaxGuysLoaded;
        this.shownMaxGuysLoaded = shownMaxGuysLoaded;
        firePropertyChange("shownMaxGuysLoaded", oldValue, shownMaxGuysLoaded);
    }

    protected boolean SupportsRetain() {
        return true;
    }

    private Class _typeOfResponse;

    public Class getTypeOfResponse() {
        return _typeOfResponse;
    }

    /**
     * Returns this so calls can be chained; the stored class becomes the JSON result type when the
     * task is first built, and it is the type used to read retained values.
     */
    public ResultsViewModelBase<String> setTypeOfResponse(Class typeOfResponse) {
        this._typeOfResponse = typeOfResponse;
        return this;
    }

    @Override
    public Task NextPage(int page) {
        getInitTask().getTaskState().reset();
        return getInitTask().execute();
    }

    protected Task initTask;

    /**
     * The method is synchronized, so concurrent first calls build a single task. Later calls
     * refresh only the URL from GetApi, keeping the callbacks and the result type already set.
     */
    @Override
    public synchronized Task getInitTask() {
        if (initTask == null) {
            initTask = new HttpResultTask<>()
                    .setAffectsProgress(false)
                    .setContext(this)
                    .setResultJsonType(getTypeOfResponse())
                    .setHasAuthorization(hasAuthorization())
                    .setUrl(GetApi())
                    .addCallback(new AsyncCallback<NearbyFilterResult>() {
                        @Override
                        public void onBeforeRun(Object context) {
                            ((HttpResultTask) initTask).setContent(GetRequest());
                            super.onBeforeRun(context);
                        }

                        @Override
                        public void onSuccess(Object context, NearbyFilterResult result) {
                            MainViewModel.getInstance().getAccountViewModel().setLocation(result.Location);
                            OnSuccess(result);
                        }

                        @Override
                        public void onError(Object context, Exception e) {
                            FilterViewModelBase.this.OnError(e);
                            // OnError always runs; the error notice appears only while this view
                            // model is active.
                            if (getIsActive()) {
                                ActivityBase activityBase = ContextProvider.getActivityContext();
                                MatchupCrouton.makeText(activityBase, activityBase.getString(R.string.error_occurred), Style.ALERT).show();
                            }
                        }

                        @Override
                        public void onComplete(Object context) {
                            OnComplete();
                        }
                    });
        } else {
            ((HttpResultTask) initTask).setUrl(GetApi());
        }
        return initTask;
    }

    @Override
    protected void setInitTask(Task val) {
        initTask = val;
    }

    protected Boolean hasAuthorization() {
        return true;
    }

    @Override
    public void Init() {
        // Nothing loads when the task state says no initialization is needed. Otherwise the
        // retained data is shown, the token is cleared so the request fetches the first page, and
        // a load is started.
        if (!getInitTask().getTaskState().NoInitializationRequired()) {
            HandleRetain();
            continuationToken = null;
            NextPage(0);
        }
    }

    protected void OnSuccess(NearbyFilterResult result) {
        // Removes the current user from the ids, then puts them first on the first page unless
        // they are not registered. For example, with [a, me, b] a registered "me" gives
        // [me, a, b], and an unregistered user gives [a, b].
        String[] ids = result.Results == null ? null : result.Results.Results;
        if (ids != null) {
            List<String> list = new ArrayList<String>(Arrays.asList(ids));
            String userId = ServiceProvider.getInstance().getUserId();
            // remove(Object) drops only the first occurrence of the id.
            list.remove(userId);
            if (getContinuationToken() == null && !ServiceProvider.getInstance().getUserId().equals("NON_REGISTERED")) {
                list.add(0, userId);
            }
            result.Results.Results = list.toArray(new String[list.size()]);
        }
        // The base class receives the inner paged results, not the wrapper that carries the
        // location.
        super.OnSuccess(result.Results);
        // The whole response, location included, is stored with the API path as its key.
        if (_retainStatus == RetainStatus.Loaded || _retainStatus == RetainStatus.Saved) {
            ServiceProvider.getInstance().getSharedPreferencesService().SetRetainedValue(GetApi(), result);
            _retainStatus = RetainStatus.Saved;
        }
    }

    protected abstract String GetApi();

    protected void HandleRetain() {
        // The load runs at most once per instance, because the status leaves Waiting on the first
        // call whether or not a stored value existed.
        if (SupportsRetain() && _retainStatus == RetainStatus.Waiting) {
            final NearbyFilterResult retained = (NearbyFilterResult) ServiceProvider.getInstance().getSharedPreferencesService().GetRetainedValue(GetApi(), _typeOfResponse);
            _retainStatus = RetainStatus.Loaded;

            if (retained != null) {
                // The retained page is handed over on the UI thread as if it had just loaded, so
                // the list can show stored data while the request that Init starts next is still
                // running.
                ContextProvider.getActivityContext().runOnUi(new Runnable() {
                    public void run() {
                        FilterViewModelBase.this.OnSuccess(retained.Results);
                        FilterViewModelBase.this.OnComplete();
                    }
                });
            }
        }
    }
}
