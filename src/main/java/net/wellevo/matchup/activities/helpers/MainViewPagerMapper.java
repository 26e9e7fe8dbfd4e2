/*
 * Maps the main screen's pager positions to fragments and to view models held by the MainViewModel
 * singleton. Position 0 is the nearby filter and position 1 the conversations of the bookmark view
 * model. It also keeps MainViewModel's active view model in step with the page shown and
 * translates between view models and indices.
 */
package net.wellevo.matchup.activities.helpers;

import android.support.v4.app.Fragment;

import net.wellevo.matchup.fragments.ConversationsFragment;
import net.wellevo.matchup.fragments.FilterFragment;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;
import net.wellevo.matchup.viewmodels.ViewModelBase;
import net.wellevo.matchup.viewmodels.notifications.FloatingNotificationViewModel;

public class MainViewPagerMapper {
    private MainViewPagerMapper() {
    }

    public static Fragment getItem(int position) {

        // Any position other than 0 or 1 yields an empty Fragment.
        return position == 0 ? new FilterFragment().setFilter(MainViewModel.getInstance().getnearbyFilterViewModel())
                : position == 1 ? new ConversationsFragment() : new Fragment();
    }

    public static void HandlePageChanged(int position) {
        ViewModelBase vm = getViewModel(position);
        // On a page change, an expanded floating-notification list is collapsed, and the
        // interacted flag on each notification is cleared first.
        if (MainViewModel.getInstance().getFloatingNotificationsViewModel().getIsExpanded()) {
            for (FloatingNotificationViewModel viewModel : MainViewModel.getInstance().getFloatingNotificationsViewModel().getUserNotifications()){
                viewModel.setIsInteracted(false);
            }
            MainViewModel.getInstance().getFloatingNotificationsViewModel().setIsExpanded(false);
        }
        // The active view model is set only when it differs from the current one.
        if (MainViewModel.getInstance().getActiveViewModel() == vm) {
            if (ContextProvider.getActivityContext() == null) {
            }
        } else {
            MainViewModel.getInstance().setActiveViewModel(vm);
        }
    }

    public static ViewModelBase getViewModel(int position) {
        // Positions other than 0 and 1 fall back to the all-feed view model.
        ViewModelBase vm = MainViewModel.getInstance().getAllFeedViewModel();
        if (position == 0) {
            vm = MainViewModel.getInstance().getnearbyFilterViewModel();
        } else if (position == 1) {
            vm = MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel();
        }
        return vm;
    }

    public static int GetCurrentItemIndex(ViewModelBase newViewModel) {
        int index = 0;
        // Reverses getViewModel by reference identity; a view model that matches neither page,
        // including the all-feed one, gives index 0.
        if (MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel() == newViewModel)
            index = 1;
        else if (MainViewModel.getInstance().getnearbyFilterViewModel() == newViewModel)
            index = 0;
        return index;
    }

    public static ViewModelBase GetCurrentItemByIndex(int pos) {
        ResultsViewModelBase base;
        switch (pos) {
            case 0:
                base = MainViewModel.getInstance().getnearbyFilterViewModel();
                break;
            case 1:
                base = MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel();
                break;
            // Unlike getViewModel, an unknown position here yields the nearby filter view model.
            default:
                base = MainViewModel.getInstance().getnearbyFilterViewModel();

        }
        return base;
    }
}
