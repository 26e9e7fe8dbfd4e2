/*
 * Gives MatchupDialog a white window background. The window is null-checked before the background
 * is replaced.
 */
package net.wellevo.matchup.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * MatchupDialog drawn on a plain white window background instead of the theme's dialog frame.
 */
public class MatchupWhiteDialog extends MatchupDialog {
    public MatchupWhiteDialog(Context context) {
        super(context);
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }
}
