package net.wellevo.matchup.viewmodels;

import java.util.Collections;
import java.util.Comparator;

import net.wellevo.matchup.controls.AmazingGridView;
import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.http.apache.ScheduledTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.interfaces.IActiveViewModel;
import net.wellevo.matchup.models.PagedResultsDTO;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.ServiceProvider;

public abstract class InteractionResultsViewModelBase extends ResultsViewModelBase<ViewModelBase>
        implements IActiveViewModel {

    protected int page;

    /**
     * Stores the page, then resets the shared init task so the same task instance runs again for
     * that page.
     */
    public Task NextPage(int page) {
        this.page = page;

        getInitTask().getTaskState().reset();
        return getInitTask().execute();
    }

    @Override
    protected void onResultsCollectionChanged() {
        // Sorts newest first. Null items, and items with no date, go to the end. Every item must
        // be an InteractionViewModelBase, or the cast fails.
        Collections.sort(getResults(), new Comparator<ViewModelBase>() {
            @Override
            public int compare(ViewModelBase lhs, ViewModelBase rhs) {
                final boolean isLhsNull = lhs == null || ((InteractionViewModelBase) lhs).getDateTime() == null;
                final boolean isRhsNull = rhs == null || ((InteractionViewModelBase) rhs).getDateTime() == null;
                return isLhsNull ?
                        (isRhsNull ? 0 : 1) :
                        (isRhsNull ? -1 : ((InteractionViewModelBase) rhs).getDateTime().compareTo(((InteractionViewModelBase) lhs).getDateTime()));
            }
        });
    }

    @Override
    protected boolean ShouldShowViewModel(ViewModelBase item) {
        // Items without a user are hidden, and so are items from users in the block service.
        return ((InteractionViewModelBase) item).getUserViewModel() != null ? !ServiceProvider.getInstance().getBlockService().Contains(((InteractionViewModelBase) item).getUserViewModel()) : false;
    }

    protected abstract PagedResultsDTO<?> initPagedResults();

    protected Task initTask;

    public Task getInitTask() {
        if (initTask == null) {
            initTask = new ScheduledTask() {

                public Exception ex;
                public PagedResultsDTO<?> pagedResultsDTO;

                @Override
                public void run() {
                    try {
                        // An exception is caught here and stored, so it can be passed to OnError
                        // on the UI thread.
                        pagedResultsDTO = InteractionResultsViewModelBase.this.initPagedResults();
                    } catch (Exception e) {
                        ex = e;
                    }
                    ContextProvider.getActivityContext().runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // A null result with no exception still goes to OnError, with a null
                            // exception.
                            if(pagedResultsDTO != null) {
                                InteractionResultsViewModelBase.this.OnSuccess(pagedResultsDTO);
                            }
                            else
                            {
                                InteractionResultsViewModelBase.this.OnError(ex);
                            }
                            // OnComplete always runs after OnSuccess or OnError, on the UI thread.
                            InteractionResultsViewModelBase.this.OnComplete();
                        }
                    });
                    super.run();
                }
            };
        }
        return initTask;
    }

    protected void setInitTask(final Task value) {
        initTask = value;
    }

    @Override
    protected void OnSuccess(PagedResultsDTO<?> pagedResultsDTO) {
        // The unread total is recomputed after each successful page load.
        super.OnSuccess(pagedResultsDTO);
        InvalidateTotalAmountOfUnreadInteractions();
    }

    private int totalAmountOfUnreadInteractions;

    public abstract void InvalidateTotalAmountOfUnreadInteractions();

    public int getTotalAmountOfUnreadInteractions() {
        return totalAmountOfUnreadInteractions;
    }

    public void setTotalAmountOfUnreadInteractions(final int value) {
        final Integer old = totalAmountOfUnreadInteractions;
        totalAmountOfUnreadInteractions = value;
        firePropertyChange("totalAmountOfUnreadInteractions", old, value);
    }

    protected InteractionMetaData _interactionMetaData;

    public InteractionMetaData getInteractionMetaData() {
        return _interactionMetaData;
    }

    private boolean isExpanded;

    public boolean getIsExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(final boolean value) {
        Boolean b = isExpanded;
        isExpanded = value;
        this.firePropertyChange("isExpanded", b, value);
    }

    public void OnToggled() {
        setIsExpanded(!getIsExpanded());
    }

    public abstract void addOrUpdate(final UserMessageRepresentationDTO message, final MessagingOrigin typeOfMessage, final boolean removeAfterMarked);

    public abstract InteractionMetaData setInteractionMetaDataForContext(AmazingGridView gridView);
}
