/*
 * Checks end to end that locking private photos from profile settings takes back access given
 * earlier. The test signs in one account, registers a second, uploads a private photo and grants
 * the second account access to it through the ImagePermissions API, then confirms that access on
 * the server. It then drives the UI: the drawer, the profile settings section, the lock menu entry
 * and the confirmation dialog. Finally it asks the server again and expects a refusal, with the
 * profile settings fragment still shown.
 */
package net.wellevo.matchup.images;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.settings.fragments.ProfileSettingsFragment;
import net.wellevo.matchup.settings.viewmodels.SettingsViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings, profile, "lock private photos" (confirmed): nobody keeps access to the user's private photos. */
@RunWith(RobolectricTestRunner.class)
public class LockPrivatePhotosTest extends ImagesTestBase {

    @Test
    public void locksAllPrivatePhotos() throws Exception {
        String userId = signIn("lock@x.com", "secret1", "Lock");
        String friendId = register("friend@x.com", "secret2", "Friend");
        String secret = upload("lock@x.com:secret1", 0xff112233, true);
        api("ImagePermissions/Add", "lock@x.com:secret1", "{\"ToUserId\":\"" + friendId + "\",\"ImageIds\":[\"" + secret + "\"]}");
        // The same owner and image pair is sent before and after the lock, so the two Check
        // answers differ only because of the lock; the friend's credentials ask whether the friend
        // may see the owner's image.
        String check = "{\"UserId\":\"" + userId + "\",\"ImageId\":\"" + secret + "\"}";
        assertTrue(api("ImagePermissions/Check", "friend@x.com:secret2", check).getBooleanValue());

        MainActivity a = start();
        a.findViewById(R.id.drawerToggle).performClick();
        // Gives the drawer time to open before one of its sections is clicked.
        run(1000);
        SettingsViewModel settings = MainViewModel.getInstance().getPreferencesViewModel().getSettingsViewModel();
        clickSection(a, settings.getProfileSettingsSectionViewModel());
        // The lock entry lives in the fragment hosted in guillotine_content, so it is looked up in
        // that fragment's view rather than in the activity.
        a.getFragmentManager().findFragmentById(R.id.guillotine_content).getView().findViewById(R.id.lockPrivatePhotosSettingsMenu).performClick();
        run(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        run(1500);

        assertFalse(api("ImagePermissions/Check", "friend@x.com:secret2", check).getBooleanValue());
        // The screen must stay on profile settings once the lock is done.
        assertTrue(ProfileSettingsFragment.class.isInstance(a.getFragmentManager().findFragmentById(R.id.guillotine_content)));
    }
}
