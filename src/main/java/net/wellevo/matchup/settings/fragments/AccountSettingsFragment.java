/*
 * Builds the account page from two parts: a password-change form, shown only when stored
 * credentials exist, and a delete-profile row. Both actions end in SettingsCommandHandler. The
 * password form is checked locally first, and only on success is it cleared and the keyboard
 * hidden. initView wires everything and then passes the view on to the base class's initView.
 */
package net.wellevo.matchup.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.commands.SettingsCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.handlers.LoginWithMatchupBasicActivityHandler;

/**
 * Account page, opened from the profile settings: change the password (only for accounts that
 * sign in with email and password, whose credentials are stored) and delete the profile.
 */
public class AccountSettingsFragment extends SettingsFragmentBase {
    /**
     * A new password of 5 characters is refused before any command is sent; 6 passes.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_account_fragment, container, false);
        return initView(rootView);
    }

    @Override
    public View initView(final View view) {
        // Decided once, when the view is built. If credentials are stored later, the form stays
        // hidden until the view is created again.
        boolean hasPassword = LoginWithMatchupBasicActivityHandler.getCredentialsFromSharedPreferences() != null;
        view.findViewById(R.id.resetPasswordLayout).setVisibility(hasPassword ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.resetPasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The root view is captured so resetPassword reads the three fields as they are at
                // click time.
                resetPassword(view);
            }
        });

        view.findViewById(R.id.deleteProfileSettingsMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsCommandHandler.DeleteProfile();
            }
        });

        return super.initView(view);
    }

    /**
     * Checks the fields in order and stops at the first problem, as account creation does.
     */
    private void resetPassword(View view) {
        EditText currentText = (EditText) view.findViewById(R.id.currentPasswordText);
        EditText newText = (EditText) view.findViewById(R.id.newPasswordText);
        EditText confirmText = (EditText) view.findViewById(R.id.confirmPasswordText);
        String current = currentText.getText().toString();
        String newPassword = newText.getText().toString();
        ActivityBase activity = ContextProvider.getActivityContext();

        // Only the first failing check shows a message. For example, current "a" with new "abc"
        // gets only the length message. The confirmation is compared exactly as typed, so an empty
        // confirmation fails the match.
        if (current.isEmpty() || newPassword.isEmpty()) {
            MatchupCrouton.makeText(activity, getString(R.string.please_enter_password), Style.ALERT).show();
        } else if (newPassword.length() < MIN_PASSWORD_LENGTH) {
            MatchupCrouton.makeText(activity, getString(R.string.password_length_condition), Style.ALERT).show();
        } else if (!newPassword.equals(confirmText.getText().toString())) {
            MatchupCrouton.makeText(activity, getString(R.string.passwords_do_not_match), Style.ALERT).show();
        } else {
            // The fields are cleared and the keyboard hidden only on this path. After a failed
            // check the typed text stays so the user can correct it.
            SettingsCommandHandler.ResetPassword(current, newPassword);
            currentText.setText("");
            newText.setText("");
            confirmText.setText("");
            ActivityBase.hideKeyboard(activity);
        }
    }
}
