package net.wellevo.matchup.chat;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.commands.TranslateCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.TranslateDialogFragment;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * Near Tel Aviv the server asks for a Hebrew translation of one of the app's strings (api/Translation/Get);
 * the translate dialog shows it, and the user's suggestion goes to api/Translation/Suggest, after which the
 * server no longer asks for that string. (Nothing in the app calls RequestTranslation yet; the test calls it.)
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTranslateTest extends ChatTestBase {

    @Test
    public void suggestTranslation() throws Exception {
        String alice = user("alice.translate@x.com", "Alice");
        final MainActivity app = startAppAs("alice.translate@x.com", alice);
        String where = "\"POINT(" + LONGITUDE + " " + LATITUDE + ")\"";
        final String asked = new ObjectMapper().readTree(api("alice.translate@x.com", "Translation/Get", where)).path("Key").asText();

        TranslateCommandHandler.RequestTranslation();
        final Fragment[] dialog = new Fragment[1];
        until("the translate dialog shows", new Callable<Boolean>() {
            public Boolean call() {
                dialog[0] = app.getSupportFragmentManager().findFragmentByTag(TranslateDialogFragment.class.toString());
                return dialog[0] != null && dialog[0].getView() != null;
            }
        });
        assertEquals("Hebrew", ((TextView) dialog[0].getView().findViewById(R.id.toLanguageTextView)).getText().toString());
        ((EditText) dialog[0].getView().findViewById(R.id.toEditText)).setText("תרגום");
        dialog[0].getView().findViewById(R.id.suggestButton).performClick();
        final String whereNow = where;
        until("the server no longer asks for that string", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !api("alice.translate@x.com", "Translation/Get", whereNow).contains("\"Key\":\"" + asked + "\"");
            }
        });
    }
}
