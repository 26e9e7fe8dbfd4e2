/*
 * Each Show builds a fresh dialog, so one instance can be shown more than once. Cancelling,
 * whether by cancelButton or the back key, reaches onReject through the single cancel listener.
 * okButton calls onAccept and then dismisses, which does not run that listener. Views the layout
 * lacks are skipped.
 */
package net.wellevo.matchup.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.wellevo.matchup.activities.MatchupDialog;
import net.wellevo.matchup.common.R;

/**
 * Builds a MatchupDialog from a layout each time Show is called: the layout's "title" view gets
 * the title, "okButton" accepts and "cancelButton" (or cancelling the dialog) rejects. Subclasses
 * fill the rest in onInit, which runs after these defaults so it may replace them, and react to
 * the answer in onAccept and onReject.
 */
public abstract class MatchupDialogBase {
    private final Activity context;
    private final String title;
    private final int layout;

    public MatchupDialogBase(Activity context, String title, int layout) {
        this.context = context;
        this.title = title;
        this.layout = layout;
    }

    protected abstract void onInit(Dialog dialog);

    protected void onAccept() {
    }

    protected void onReject() {
    }

    public void Show() {
        final Dialog dialog = new MatchupDialog(context);
        // Window features must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setTitle(null);

        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        if (titleView != null)
            titleView.setText(title);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onReject();
            }
        });

        View okButton = dialog.findViewById(R.id.okButton);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAccept();
                    // onAccept runs first; dismiss, unlike cancel, leaves onReject uncalled.
                    dialog.dismiss();
                }
            });
        }

        View cancelButton = dialog.findViewById(R.id.cancelButton);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling rather than dismissing runs the cancel listener, so onReject has
                    // only one path.
                    dialog.cancel();
                }
            });
        }

        // Runs after the defaults so listeners or text set here replace them, and before show so
        // the dialog appears complete.
        onInit(dialog);
        dialog.show();
    }
}
