/*
 * Presents the user's block list as a single, non-paged result set built from the block service
 * instead of a network call. The init task copies the block list into a page with no continuation,
 * then posts to the UI thread, where OnSuccess or OnError runs, the initialized flag is set and
 * OnComplete follows. NextPage discards the current init task and runs a fresh one, so every call
 * reloads the whole list.
 */
package net.wellevo.matchup.viewmodels;

import java.util.List;

import net.wellevo.matchup.http.apache.ScheduledTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.models.PagedResultsDTO;
import net.wellevo.matchup.services.ServiceProvider;

public class BlockListViewModel extends ResultsViewModelBase<String>  {
    @Override
    protected String GetViewModel(Object val) {
        String userViewModel = (String) val;

        return userViewModel;
    }

    @Override
    protected boolean ShouldShowViewModel(String imageApprovalViewModel) {
        // Returns whether the block service still contains the id, so an entry removed since
        // loading yields false.
        return ServiceProvider.getInstance().getBlockService().Contains(imageApprovalViewModel);
    }

    /**
     * Created lazily by getInitTask; setting it to null forces the next call to build a new task.
     */
    private Task initTask;
    @Override
    public Task getInitTask() {
        if (initTask == null) {
            initTask = new ScheduledTask() {
                Exception ex;
                PagedResultsDTO<String> stringPagedResultsDTO;

                @Override
                public void run() {
                    // State flags move from waiting to initializing before the work, and
                    // initializing is cleared before the UI callback is posted.
                    initTask.getTaskState().setIsWaitingForInitialization(false);
                    initTask.getTaskState().setIsInitializing(true);


                    try {
                        stringPagedResultsDTO = new PagedResultsDTO<>();
                        stringPagedResultsDTO.HasMoreResults = false;
                        stringPagedResultsDTO.ContinuationToken = null;

                        List<String> blockList = ServiceProvider.getInstance().getBlockService().GetBlockList();
                        stringPagedResultsDTO.Results = new String[blockList.size()];
                        int counter = 0;
                        for(String r : blockList) {
                            stringPagedResultsDTO.Results[counter++] = r;
                        }
                    } catch (Exception e) {
                        ex = e;
                    }

                    initTask.getTaskState().setIsInitializing(false);
                    ContextProvider.getActivityContext().runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (ex == null) {
                                OnSuccess(stringPagedResultsDTO);
                                initTask.getTaskState().setIsInitialized(true);
                            }
                            else {
                                OnError(ex);
                                initTask.getTaskState().setIsInitialized(false);
                            }

                            OnComplete();
                        }
                    });

                    super.run();
                }
            };
        }

        return initTask;
    }

    @Override
    protected void setInitTask(Task val) {
        this.initTask = val;
    }

    @Override
    public Task NextPage(int index) {
        // The index is ignored; resetting the task means execute always runs on a new
        // ScheduledTask, and null is returned, so callers get no task handle.
        this.setInitTask(null);
        this.getInitTask().execute();


        return null;
    }
}
