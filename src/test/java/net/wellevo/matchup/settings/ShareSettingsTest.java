/*
 * Registers a plain-text ACTION_SEND handler with the shadow package manager, then opens the
 * drawer and clicks the share section of the settings view model. It then waits for a chooser
 * intent. The intent wrapped in the chooser must be addressed to that handler's package and must
 * carry the share message followed by a link.
 */
package net.wellevo.matchup.settings;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.images.ImagesTestBase;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, share with friends: the share sheet offers the installed messenger with the invitation and its download link. */
@RunWith(RobolectricTestRunner.class)
public class ShareSettingsTest extends ImagesTestBase {

    @Test
    public void sharesTheAppThroughAnInstalledMessenger() throws Exception {
        signIn("share@x.com", "secret1", "Share");
        MainActivity a = start();
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "com.whatsapp";
        messenger.activityInfo.name = "com.whatsapp.ContactPicker";
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // Gives the shadow package manager one match for a plain-text send; the shared intent is
        // later expected to target this package.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(send, messenger);
        a.findViewById(R.id.drawerToggle).performClick();
        run(1000);
        clickSection(a, MainViewModel.getInstance().getPreferencesViewModel().getSettingsViewModel().getShareSectionViewModel());
        Intent chooser = null;
        // Polls for up to 100 rounds of 100 ms each. If no chooser ever starts, chooser stays null
        // and the read below fails with a NullPointerException rather than an assertion.
        for (int i = 0; i < 100 && chooser == null; i++) {
            run(100);
            chooser = shadowOf(a).getNextStartedActivity();
        }

        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", shared.getPackage());
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the text as the message makes a failure print the whole shared text.
        assertTrue(text, text.startsWith(a.getString(R.string.share_message)) && text.contains("http"));
    }
}
