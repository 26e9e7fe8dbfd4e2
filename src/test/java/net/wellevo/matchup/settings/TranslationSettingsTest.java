/*
 * Opens the drawer, clicks the translation section of the settings view model and checks that the
 * next started intent names the translation tool's activity. That same intent is then used to
 * build and set up the tool, which must still be running after a second.
 */
package net.wellevo.matchup.settings;

import android.content.Intent;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.images.ImagesTestBase;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Settings, translation: opens the translation tool. */
@RunWith(RobolectricTestRunner.class)
public class TranslationSettingsTest extends ImagesTestBase {

    @Test
    public void opensTheTranslationTool() throws Exception {
        signIn("translate@x.com", "secret1", "Translator");
        MainActivity a = start();
        a.findViewById(R.id.drawerToggle).performClick();
        run(1000);
        clickSection(a, MainViewModel.getInstance().getPreferencesViewModel().getSettingsViewModel().getTranslationSectionViewModel());

        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("net.wellevo.matchup.translate.MainActivity", intent.getComponent().getClassName());
        // Robolectric does not launch started intents itself, so the tool is built by hand from
        // the captured intent.
        android.app.Activity tool = Robolectric.buildActivity(net.wellevo.matchup.translate.MainActivity.class, intent).setup().get();
        run(1000);
        // A tool that closed itself on start would show here as finishing.
        assertFalse(tool.isFinishing());
    }
}
