/*
 * Wraps a Crouton so that callers can build and show one even without a usable activity; the
 * wrapper then holds null, and show and cancel do nothing. makeText inflates the matchupcrouton
 * layout with the text and a style-specific icon. make places the message in a croutonPlaceHolder
 * container inside the activity's window, creating that container on first use.
 */
package net.wellevo.matchup.helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.libs.crouton.Crouton;
import net.wellevo.matchup.libs.crouton.Style;

public class MatchupCrouton {
    /**
     * Null when no activity or no ViewGroup decor view was available; show and cancel check it
     * before use.
     */
    private Crouton crouton;

    public MatchupCrouton (Crouton crouton) {
        this.crouton = crouton;
    }
    public static MatchupCrouton makeText(Activity context, CharSequence text, Style style) {
        MatchupCrouton matchupCrouton;

        if (context != null && context.getLayoutInflater() != null) {
            View croutonView = context.getLayoutInflater().inflate(R.layout.matchupcrouton, null);

            TextView croutonTextView = ((TextView) croutonView.findViewById(R.id.croutonText));
            croutonTextView.setText(text);

            // Only ALERT, INFO and CONFIRM set an icon, and any other style keeps whatever image
            // the layout defines.
            if (style == Style.ALERT) {
                ((ImageView) croutonView.findViewById(R.id.croutonImage)).setImageResource(R.drawable.exclamation_mark_icon);
            }
            if (style == Style.INFO) {
                ((ImageView) croutonView.findViewById(R.id.croutonImage)).setImageResource(R.drawable.sign_alert_icon);
            }
            if (style == Style.CONFIRM) {
                ((ImageView) croutonView.findViewById(R.id.croutonImage)).setImageResource(R.drawable.success_icon);
            }
            
            matchupCrouton = MatchupCrouton.make(context, croutonView);
        } else {
            matchupCrouton = new MatchupCrouton(null);
        }


        return matchupCrouton;
    }
    public static MatchupCrouton make(Activity context, View view) {
        MatchupCrouton matchupCrouton;

        if (context == null) {
            matchupCrouton = new MatchupCrouton(null);
        } else {
            // The message goes under the decor view's first child, so the placeholder is searched
            // for and, if needed, created there. A decor view that is not a ViewGroup yields an
            // empty wrapper.
            View v = context.getWindow().getDecorView();

            if (!(v instanceof ViewGroup)) {
                matchupCrouton = new MatchupCrouton(null);
            } else {
                ViewGroup body = ((ViewGroup) ((ViewGroup)context.getWindow().getDecorView()).getChildAt(0));
                ViewGroup placeHolder = (ViewGroup)body.findViewById(R.id.croutonPlaceHolder);
                if (placeHolder == null) {
                    // With a root passed, inflate returns that root, so the new view is looked up
                    // by its id afterwards.
                    context.getLayoutInflater().inflate(R.layout.crouton_placeholder, body);
                    placeHolder = (ViewGroup)body.findViewById(R.id.croutonPlaceHolder);
                }

                matchupCrouton = new MatchupCrouton(new Crouton(context, view, placeHolder));
            }
        }

        return matchupCrouton;
    }

    public void show() {
        if (this.crouton != null) {
            this.crouton.show();
        }
    }

    public void cancel() {
        if (this.crouton != null) {
            this.crouton.cancel();
        }
    }
}
