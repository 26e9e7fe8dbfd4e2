/*
 * Lists the gossip entries for one user, fetched with an authorized HTTP call to api/Gossip/Get
 * whose content is the user id. The cached HttpResultTask sets its content just before each run.
 * It passes the returned gossips to OnSuccess, where GetViewModel turns each into a
 * GossipItemViewModel, and stores the returned icons in ImageFactory. Whenever the result
 * collection changes, the user's cached gossip count is updated. NextPage and Refresh rebuild or
 * reset the task, so each call repeats the same request.
 */
package net.wellevo.matchup.viewmodels.chat;

import android.annotation.SuppressLint;

import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.data.EncryptedGossipItem;
import net.wellevo.matchup.data.GossipIcon;
import net.wellevo.matchup.data.RetrieveGossipResult;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.helpers.date.TimeUnit;
import net.wellevo.matchup.helpers.date.Timespan;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.interfaces.IActiveViewModel;
import net.wellevo.matchup.viewmodels.APIResultsViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

@SuppressLint("SimpleDateFormat")
public class GossipViewModel extends APIResultsViewModel<String, GossipItemViewModel> implements IActiveViewModel {

    private String _userViewModel;

    private Task initTask;

    private String text;

    private boolean autoShowKeyboard;

    public GossipViewModel(String userId) {
        super();
        _userViewModel = userId;
    }

    @Override
    protected void onResultsCollectionChanged() {
        super.onResultsCollectionChanged();
        UserViewModel userVM = UserViewModelResolver.getInstance().getUserViewModel(_userViewModel);
        // The resolver must hold a UserViewModel for this id, since it is used without a null
        // check. The count is the full result size after the change.
        userVM.setAmountOfGossips(getResults().size());
    }

    @Override
    public synchronized Task getInitTask() {
        if (initTask == null) {

            // Synchronized creation keeps concurrent callers from building two tasks.
            initTask = new HttpResultTask<RetrieveGossipResult>().setAffectsProgress(false)
                    .setContext(this)
                    .setResultJsonType(RetrieveGossipResult.class)
                    .setHasAuthorization(true)
                    .setUrl(GetApi())
                    .addCallback(new AsyncCallback<RetrieveGossipResult>() {
                        @Override
                        public void onBeforeRun(Object context) {

                            ((HttpResultTask) initTask).setContent(GetRequest());
                            super.onBeforeRun(context);
                        }

                        @Override
                        public void onSuccess(Object context, RetrieveGossipResult result) {

                            // Gossips are handed on first, and icons reach ImageFactory only after
                            // OnSuccess returns; each icon is decoded from base64.
                            OnSuccess(result.Gossips);
                            for (GossipIcon gossipIcon : result.Icons) {
                                ImageFactory.getInstance().setIcon(gossipIcon.IconId, ImageHelper.FromBase64(gossipIcon.Icon));
                            }
                        }

                        @Override
                        public void onError(Object context, Exception ex) {
                            OnError(ex);
                        }

                        @Override
                        public void onComplete(Object context) {
                            OnComplete();
                        }
                    });


        }
        return initTask;
    }


    @Override
    protected GossipItemViewModel GetViewModel(
            Object result) {
        return new GossipItemViewModel(_userViewModel, (EncryptedGossipItem) result);
    }

    @Override
    protected String GetApi() {
        return "api/Gossip/Get";
    }

    @Override
    protected String GetRequest() {
        return _userViewModel;
    }

    @Override
    public Task NextPage(int page) {
        // The page number is ignored: the cached task is dropped, a new one is built and run, and
        // null is returned.
        setInitTask(null);
        synchronized (this) {
            initTask = null;
        }
        getInitTask().execute();
        return null;
    }

    @Override
    public void OnActivated() {
        super.OnActivated();
        RefreshWithThreshold(new Timespan(TimeUnit.Minutes, 5));
        super.OnActivated();
    }

    @Override
    public void Refresh() {
        // Resets the state of the cached task, building it first if needed, then calls Init.
        this.getInitTask().getTaskState().reset();
        this.Init();
    }

    public String getText() {
        // Returns an empty string in place of null.
        return text == null ? "" : text;
    }

    public void setText(String output) {
        String old = text;
        text = output;

        firePropertyChange("text", old, text);
    }

    public boolean getAutoShowKeyboard() {
        return this.autoShowKeyboard;
    }

    public void setAutoShowKeyboard(boolean showKey) {
        Boolean old = autoShowKeyboard;
        this.autoShowKeyboard = showKey;
        firePropertyChange("autoShowKeyboard", old, showKey);
    }

}
