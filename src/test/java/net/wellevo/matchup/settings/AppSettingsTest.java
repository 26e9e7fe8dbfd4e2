/*
 * Turns off the likes notification switch on the app settings page, leaves the page and opens it
 * again. It then checks that the switch stays off, the messages switch stays on, and the account's
 * shared preferences hold false.
 */
package net.wellevo.matchup.settings;

import android.widget.CompoundButton;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.images.ImagesTestBase;
import net.wellevo.matchup.settings.viewmodels.SettingsViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings, app settings: a notification switch turned off stays off when the page is opened again, the others untouched. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest extends ImagesTestBase {

    @Test
    public void notificationTogglesAreKept() throws Exception {
        // The returned id names the account's preferences file that is checked at the end.
        String userId = signIn("toggles@x.com", "secret1", "Toggles");
        MainActivity a = start();
        a.findViewById(R.id.drawerToggle).performClick();
        run(1000);
        SettingsViewModel settings = MainViewModel.getInstance().getPreferencesViewModel().getSettingsViewModel();
        clickSection(a, settings.getAppSettingsSectionViewModel());
        CompoundButton likes = toggle(a, R.id.likesNotificationSettingsMenu);
        assertTrue(likes.isChecked());
        likes.performClick();
        run(500);

        a.findViewById(R.id.guillotine_hamburger_back).performClick();
        run(1000);
        // The page is reopened after going back, so the states below show what survived leaving
        // it.
        clickSection(a, settings.getAppSettingsSectionViewModel());
        assertFalse(toggle(a, R.id.likesNotificationSettingsMenu).isChecked());
        assertTrue(toggle(a, R.id.messagesNotificationSettingsMenu).isChecked());
        // The default of true means a missing key fails; only a stored false passes.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("Account_" + userId, 0).getBoolean("IsLikesNotificationSupported", true));
    }

    static CompoundButton toggle(MainActivity a, int row) {
        // Uses the platform fragment manager, not the support one, for the settings content. The
        // switch is looked up inside its row because every row's switch has the same id.
        return (CompoundButton) a.getFragmentManager().findFragmentById(R.id.guillotine_content).getView().findViewById(row).findViewById(R.id.switchToggle);
    }
}
