/*
 * Shows a dialog with a title and an ImageView set to a drawable resource id given at
 * construction. onInit finds the image view in the dialog's layout and sets the stored resource on
 * it.
 */
package net.wellevo.matchup.dialogs;

import android.app.Dialog;
import android.widget.ImageView;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.R;

public class MatchupImageDialog extends MatchupDialogBase {
    private final int imageResource;

    public MatchupImageDialog(ActivityBase context, String title, int imageResource) {
        super(context, title, R.layout.matchup_imagedialog);
        this.imageResource = imageResource;
    }

    @Override
    protected void onInit(final Dialog dialog) {
        ImageView contentView = (ImageView)dialog.findViewById(R.id.contentImage);
        contentView.setImageResource(imageResource);
    }
}
