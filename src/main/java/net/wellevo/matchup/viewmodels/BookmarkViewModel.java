/*
 * Holds the bookmark panel's child view models, a conversations interaction list and a search view
 * model, and tracks which view model is active. Changing the active view model notifies the
 * outgoing and incoming ones when they implement IActiveViewModel, then fires a property change.
 * The list of interaction view models is filled in the constructor with the conversations list as
 * its only entry.
 */
package net.wellevo.matchup.viewmodels;

import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.interfaces.IActiveViewModel;

public class BookmarkViewModel extends ViewModelBase {
    private ConversationsInteractionViewModel conversationsInteractionViewModel;
    private SearchViewModel searchViewModel;
    private ViewModelBase activeViewModel;
    /**
     * Filled once in the constructor, so it keeps the original conversations view model even if
     * setConversationsInteractionViewModel later replaces the field.
     */
    private List<InteractionResultsViewModelBase> interactionResultsViewModels;
    private boolean isBookmarkExpanded;

    public BookmarkViewModel() {
        conversationsInteractionViewModel = new ConversationsInteractionViewModel();
        searchViewModel = new SearchViewModel();

        interactionResultsViewModels = new ArrayList<>();
        interactionResultsViewModels.add(this.getConversationsInteractionViewModel());


    }

    public ConversationsInteractionViewModel getConversationsInteractionViewModel() {
        return conversationsInteractionViewModel;
    }

    public void setConversationsInteractionViewModel(ConversationsInteractionViewModel conversationsInteractionViewModel) {
        ConversationsInteractionViewModel oldValue = this.conversationsInteractionViewModel;
        this.conversationsInteractionViewModel = conversationsInteractionViewModel;
        this.firePropertyChange("conversationsInteractionViewModel", oldValue, conversationsInteractionViewModel);
    }

    public SearchViewModel getSearchViewModel() {
        return searchViewModel;
    }

    public void setSearchViewModel(SearchViewModel searchViewModel) {
        SearchViewModel oldValue = this.searchViewModel;
        this.searchViewModel = searchViewModel;
        this.firePropertyChange("searchViewModel", oldValue, searchViewModel);
    }

    public ViewModelBase getActiveViewModel() {
        return activeViewModel;
    }

    public void setActiveViewModel(ViewModelBase activeViewModel) {
        // Setting the same instance again does nothing, so callbacks fire only on a real change,
        // and the old view model is deactivated before the new one is activated.
        if(this.activeViewModel != activeViewModel) {
            if (this.activeViewModel instanceof IActiveViewModel)
                this.activeViewModel.OnDeactivated();
            if (activeViewModel instanceof IActiveViewModel)
                activeViewModel.OnActivated();
            ViewModelBase oldValue = this.activeViewModel;
            this.activeViewModel = activeViewModel;
            this.firePropertyChange("activeViewModel", oldValue, activeViewModel);
        }
    }

    public boolean getIsBookmarkExpanded() {
        return isBookmarkExpanded;
    }
    public void setIsBookmarkExpanded(boolean isBookmarkExpanded) {
        Boolean oldValue = this.isBookmarkExpanded;
        this.isBookmarkExpanded = isBookmarkExpanded;
        this.firePropertyChange("isBookmarkExpanded", oldValue, isBookmarkExpanded);
        // Every toggle, whether opening or closing, also makes the main preferences view model
        // active, which runs the activation callbacks if it was not already active.
        this.setActiveViewModel(MainViewModel.getInstance().getPreferencesViewModel());
    }

    public List<InteractionResultsViewModelBase> getInteractionResultsViewModels() {
        return interactionResultsViewModels;
    }
}
