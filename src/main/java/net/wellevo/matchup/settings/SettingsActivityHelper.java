/*
 * Has only static methods that work on whatever activity ContextProvider currently returns.
 * changeFragment swaps the given section page into the guillotine menu's content and registers a
 * back stack listener whose onDeactivate swaps a new SettingsFragment back in. showBackButton
 * toggles the two header buttons for either state. The fragment manager's own back stack is not
 * used, so going back relies on that listener.
 */
package net.wellevo.matchup.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.transition.ChangeBounds;
import android.view.View;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.services.BackStackListener;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.settings.fragments.SettingsFragment;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

/**
 * Moves the settings menu from its section list to a section page and back: the page replaces the
 * list in the menu's content, the menu's hamburger gives way to a back arrow, and going back
 * (arrow or back key, through the back stack service) brings the list and the hamburger back.
 */
public class SettingsActivityHelper {
    private static final String SHARED_TITLE = "settings_title";

    public static void changeFragment(Fragment fragment, View sharedElement) {
        final ActivityBase activity = ContextProvider.getActivityContext();
        // Without a live activity nothing changes, and neither the back button nor the listener is
        // set.
        if (activity == null || activity.isFinishing())
            return;

        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        // The tapped row's title moves into the page's title (a view named settings_title).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && sharedElement != null) {
            sharedElement.setTransitionName(SHARED_TITLE);
            fragment.setSharedElementEnterTransition(new ChangeBounds());
            transaction.addSharedElement(sharedElement, SHARED_TITLE);
        }
        // Tagged with the fragment's simple class name and never added to the fragment manager's
        // back stack, so the way back is the listener below.
        transaction.replace(R.id.guillotine_content, fragment, fragment.getClass().getSimpleName())
                .disallowAddToBackStack()
                .commit();
        showBackButton(activity, true);

        // Keyed by this class's name as a string; its onDeactivate restores the section list.
        ServiceProvider.getInstance().getBackStackService().push(new BackStackListener(SettingsActivityHelper.class.toString()) {
            @Override
            public void onDeactivate() {
                ActivityBase current = ContextProvider.getActivityContext();
                // The menu may have been closed meanwhile; it then shows no list.
                if (current != null && !current.isFinishing()
                        && MainViewModel.getInstance().getBookmarkViewModel().getIsBookmarkExpanded()) {
                    current.getFragmentManager().beginTransaction()
                            .replace(R.id.guillotine_content, new SettingsFragment(), SettingsFragment.class.getSimpleName())
                            .disallowAddToBackStack()
                            .commit();
                    showBackButton(current, false);
                }
                // Called whether or not the list was restored.
                super.onDeactivate();
            }
        });
    }

    private static void showBackButton(ActivityBase activity, boolean back) {
        // Either view may be missing from the current layout; a missing one is skipped.
        View hamburger = activity.findViewById(R.id.guillotine_hamburger);
        View backButton = activity.findViewById(R.id.guillotine_hamburger_back);
        if (hamburger != null)
            hamburger.setVisibility(back ? View.GONE : View.VISIBLE);
        if (backButton != null)
            backButton.setVisibility(back ? View.VISIBLE : View.GONE);
    }
}
