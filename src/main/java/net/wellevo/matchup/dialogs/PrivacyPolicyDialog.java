/*
 * Shows the privacy policy HTML from a raw resource with accept and decline buttons. Accepting
 * records approval on the login view model, starts MainActivity and dismisses the dialog.
 * Declining finishes the current activity. The activity context is captured once when onInit runs,
 * and both button handlers use that captured context.
 */
package net.wellevo.matchup.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class PrivacyPolicyDialog extends MatchupHtmlDialog {

    /**
     * Takes the activity context from ContextProvider, so an activity must be current when the
     * dialog is constructed.
     */
    public PrivacyPolicyDialog() {
        super(ContextProvider.getActivityContext(), "Privacy Policy", R.raw.privacy);
    }

    @Override
    protected void onInit(final Dialog dialog) {
        // The parent loads the HTML first; this dialog's buttons are then relabelled and wired on
        // the same dialog.
        super.onInit(dialog);

        Button okButton = (Button)dialog.findViewById(R.id.okButton);
        final ActivityBase activityContext = ContextProvider.getActivityContext();
        okButton.setText(activityContext.getResources().getString(R.string.accept));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Approval is recorded before MainActivity is started and before the dialog
                // closes.
                MainViewModel.getInstance().getLoginViewModel().setPrivacyPolicyApproved();

                Intent intent = new Intent(activityContext, MainActivity.class);
                activityContext.startActivity(intent);

                dialog.dismiss();
            }
        });

        Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
        cancelButton.setText(activityContext.getResources().getString(R.string.decline));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining only finishes the activity; no approval is recorded and the dialog is
                // not dismissed here.
                activityContext.finish();
            }
        });
    }
}
