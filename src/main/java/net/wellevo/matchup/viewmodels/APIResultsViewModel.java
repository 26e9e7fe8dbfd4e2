/*
 * Abstract paged results view model that loads pages through one lazily built HttpResultTask.
 * Subclasses supply the URL through GetApi and the body through GetRequest, and may opt into
 * retain. With retain on, a copy cached in shared preferences is shown first and then overwritten
 * by each fresh success. Init clears continuationToken, applies retain and runs the task, while
 * NextPage resets the task state and reruns it. Task callbacks forward to OnSuccess, OnError and
 * OnComplete, and errors also show an alert while the model is active.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.http.data.RetainStatus;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.models.PagedResultsDTO;
import net.wellevo.matchup.services.ServiceProvider;

public abstract class APIResultsViewModel<Request, ViewModel> extends ResultsViewModelBase<ViewModel>
{
	private Exception _ex;
	
	/**
	 * Read once when getInitTask first builds the task, and again by HandleRetain, so it must be
	 * set before either runs. Setting it later does not change an existing task.
	 */
	private Class _typeOfResponse;
	public Class getTypeOfResponse() {return _typeOfResponse;}
	public ResultsViewModelBase<ViewModel> setTypeOfResponse(Class value){_typeOfResponse = value; return (ResultsViewModelBase<ViewModel>)this;}

    /**
     * Retain state moves from Waiting to Loaded when HandleRetain reads the cache, then to Saved
     * after the first success is stored. With retain unsupported it stays Waiting, and nothing is
     * ever stored.
     */
    private RetainStatus _retainStatus = RetainStatus.Waiting;
    
    /**
     * Resetting the task state lets the one shared task object execute again for each page.
     */
    public Task NextPage(int currentPage)
    {
    	getInitTask().getTaskState().reset();
    	return getInitTask().execute();
    }

    protected abstract String GetApi();

    protected abstract Request GetRequest();

    protected Task initTask;

    /**
     * Synchronized so concurrent callers share one task. Only the URL is refreshed on later calls;
     * every other setting is fixed at creation.
     */
    public synchronized Task getInitTask()
    {
        if (initTask == null)
            initTask =
                    new HttpResultTask<PagedResultsDTO<?>>()
                    		.setAffectsProgress(false)
                    		.setContext(this)
                    		.setResultJsonType(getTypeOfResponse())
                            .setHasAuthorization(hasAuthorization())
                            .setUrl(GetApi())
                            .addCallback(new AsyncCallback<PagedResultsDTO<?>>()
                            {
                                // The request body is rebuilt before every run, so each execution
                                // sends the current GetRequest.
                                @Override
                                public void onBeforeRun(Object context)
                                {
                                    (
                                            ((HttpResultTask<?>) initTask))
                                            .setContent(GetRequest());

                                    super.onBeforeRun(context);
                                }

                                @Override
                                public void onSuccess(Object context, PagedResultsDTO<?> result)
                                {
                                    APIResultsViewModel.this.OnSuccess(result);
                                }

                                @Override
                                public void onError(Object context, Exception exception)
                                {
                                    APIResultsViewModel.this.OnError(exception);
                                    
                                    if (getIsActive())
                                    {
                                    	ActivityBase activity = ContextProvider.getActivityContext();
                                    	MatchupCrouton.makeText(
                                    			activity, 
                                    			activity.getString(R.string.error_occurred), 
                                    			Style.ALERT).show();
                                    }
                                }

                                @Override
                                public void onComplete(Object context)
                                {
                                    APIResultsViewModel.this.OnComplete();
                                }
                            });
        else
            ((HttpResultTask<?>) initTask).setUrl(GetApi());

        return initTask;
    }

    protected void setInitTask(Task value)
    {
        initTask = value;
    }

    protected Boolean hasAuthorization()
    {
        return true;
    }

   protected boolean SupportsRetain()
    {
        return false;
    }

    /**
     * Clearing continuationToken before the first page makes loading start from the beginning.
     */
    public void Init()
    {
        if (!getInitTask().getTaskState().NoInitializationRequired())
        {
            HandleRetain();
            continuationToken = null;
            NextPage(0);
        }
    }

    /**
     * Example with retain on: Init reads the cache (Loaded) and shows it. The network success then
     * overwrites the cache under the GetApi key and marks Saved, and later successes keep
     * overwriting it.
     */
    @Override
	protected void OnSuccess(PagedResultsDTO<?> results)
    {
        super.OnSuccess(results);

        if (_retainStatus == RetainStatus.Loaded ||
        		_retainStatus == RetainStatus.Saved)
        {
        	ServiceProvider.getInstance().getSharedPreferencesService().SetRetainedValue(GetApi(), results);
        	
        	_retainStatus = RetainStatus.Saved;
        }
    }

    public void HandleRetain()
    {
        if (SupportsRetain() &&
        		_retainStatus == RetainStatus.Waiting)
        {
            PagedResultsDTO<?> val = (PagedResultsDTO<?>)ServiceProvider.getInstance().getSharedPreferencesService().GetRetainedValue(GetApi(), _typeOfResponse);
            
            _retainStatus = RetainStatus.Loaded;
            
            if (val != null)
            {
            	final PagedResultsDTO<?> localVal = val;
            	
            	// Calls the superclass OnSuccess and OnComplete directly, skipping this class's
            	// override, so cached results are displayed without being written back.
            	ContextProvider.getActivityContext().runOnUi(new Runnable()
            	{
            		@Override
            		public void run() 
            		{
            			APIResultsViewModel.super.OnSuccess(localVal);
            			APIResultsViewModel.super.OnComplete();
            		}
            	});
            }
        }
    }
}
