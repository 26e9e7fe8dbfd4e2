/*
 * Shows a dialog whose WebView is filled with HTML read from a raw resource. The base class is
 * given the title and the HTML dialog layout, while onInit reads the resource into a string and
 * loads it as HTML. Any failure in that step shows an alert crouton instead of throwing.
 */
package net.wellevo.matchup.dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.webkit.WebView;

import java.io.InputStream;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.libs.crouton.Crouton;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class MatchupHtmlDialog extends MatchupDialogBase {
    private final int contentResource;

    public MatchupHtmlDialog(ActivityBase context, String title, int contentResource) {
        super(context, title, R.layout.matchup_htmldialog);
        this.contentResource = contentResource;
    }

    @Override
    protected void onInit(final Dialog dialog) {
        WebView contentTextView = (WebView)dialog.findViewById(R.id.contentText);
        try {
            Resources res = ContextProvider.getActivityContext().getResources();
            InputStream in_s = res.openRawResource(contentResource);

            // Reads the resource into one buffer sized by available(), using a single read call,
            // then turns the bytes into a string.
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            contentTextView.loadData(new String(b), "text/html", "utf-8");
        } catch (Exception e) {
            // A missing resource or a null WebView both raise inside this try, so each ends here
            // with the same generic alert.
            Crouton.showText(ContextProvider.getActivityContext(), "An error occurred.", Style.ALERT);
        }
    }
}
