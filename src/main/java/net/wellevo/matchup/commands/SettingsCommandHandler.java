/*
 * Account actions for the settings screen. Each one makes a single HTTP call and reports the
 * outcome with a crouton message. Deleting a profile is a chain: DeleteProfile shows a
 * confirmation dialog, DeleteProfileInternal deletes the account on the app API, and on success
 * DeleteAccount removes the identity using the stored credentials, logs out and opens the home
 * screen. ResetPassword updates the stored credentials and the login provider token only after the
 * server accepts the change.
 */
package net.wellevo.matchup.commands;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.activities.MatchupDialog;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.config.Config;
import net.wellevo.matchup.data.LoginWithMatchupNewTokenCredentials;
import net.wellevo.matchup.data.ReportRequest;
import net.wellevo.matchup.data.ResetPasswordRequest;
import net.wellevo.matchup.data.UserPasswordRequest;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.RetrieveHttpResultTask;
import net.wellevo.matchup.http.data.ResponseException;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.handlers.LoginWithFacebookActivityHandler;
import net.wellevo.matchup.viewmodels.handlers.LoginWithMatchupBasicActivityHandler;

public class SettingsCommandHandler {

    /**
     * The request has no body. Only a ResponseException shows the failure message; other errors
     * pass silently.
     */
    public static void LockAllPrivatePhotos() {

        new HttpResultTask<Void>()
        .setHasAuthorization(true)
        .setUrl("api/Settings/RemoveAllUserImagePermissions")
            .addCallback(new AsyncCallback<Void>() {
                @Override
                public void onError(Object context, Exception e) {
                    if (e instanceof ResponseException) {
                        MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Lock private photos failed. Please try again.", Style.ALERT).show();
                    }
                }
            }
        )
        .execute();
    }

    /**
     * The username comes from stored credentials and the current password from the caller. The
     * request goes to the identity host with client authorization instead of the user's
     * authorization.
     */
    public static void ResetPassword(String currentPassword, final String newPassword) {
        ResetPasswordRequest request = new ResetPasswordRequest();
        request.Username = LoginWithMatchupBasicActivityHandler.getCredentialsFromSharedPreferences().Username;
        request.Password = currentPassword;
        request.NewPassword = newPassword;

        new HttpResultTask<Void>()
            .setBaseAddress(Config.getIdsrvHostAddress())
            .setCustomAuthorization("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET")
            .setContent(request)
            .setUrl("api/Identity/ResetPassword")
            .addCallback(new AsyncCallback<Void>() {
                        @Override
                        public void onError(Object context, Exception e) {
                            // Unlike the other handlers here, this message appears for any error,
                            // not only a ResponseException.
                            MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Reset password failed.", Style.ALERT).show();
                        }

                        @Override
                        public void onSuccess(Object context, Void obj) {
                            // The stored credentials are read again at success time. Only the
                            // password is replaced before they are written back.
                            LoginWithMatchupNewTokenCredentials creds = LoginWithMatchupBasicActivityHandler.getCredentialsFromSharedPreferences();
                            creds.Password = newPassword;
                            LoginWithMatchupBasicActivityHandler.setCredentials(creds);
                            // The API calls carry the stored "email:password" token, so it takes the new password as well.
                            MainViewModel.getInstance().getLoginViewModel().setLoginProviderDetailsToSharedPreferences(LoginWithMatchupBasicActivityHandler.Id, "Basic", creds.Username + ":" + newPassword, null);
                            super.onSuccess(context, obj);
                        }
                    }
            )
            .execute();
    }

    public static void DeleteProfile() {
        // The dialog is built on the current activity context. Android requires
        // requestWindowFeature to come before setContentView, so these two calls must stay in this
        // order.
        final Dialog myDialog = new MatchupDialog(ContextProvider.getActivityContext());
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.matchup_textdialog);
        myDialog.setTitle(null);

        ((TextView)myDialog.findViewById(R.id.title)).setText(ContextProvider.getActivityContext().getResources().getString(R.string.delete_profile));
        ((TextView)myDialog.findViewById(R.id.text)).setText(ContextProvider.getActivityContext().getResources().getString(R.string.delete_profile_confirmation));

        Button cancelButton = (Button)myDialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancel() runs any cancel listener, while the OK path uses dismiss(), which does
                // not.
                myDialog.cancel();
            }
        });

        Button okButton = (Button)myDialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The request only starts here; the dialog closes right away, while the result
                // arrives later in the callbacks.
                DeleteProfileInternal();
                myDialog.dismiss();
            }
        });

        myDialog.show();
    }

    /**
     * First step of the deletion chain: the identity is deleted in DeleteAccount only after this
     * app-side delete succeeds.
     */
    private static void DeleteProfileInternal() {

        new HttpResultTask<Void>()
        .setHasAuthorization(true)
        .setUrl("api/Account/Delete")
            .addCallback(new AsyncCallback<Void>() {
                @Override
                public void onError(Object context, Exception e) {
                    if (e instanceof ResponseException) {
                        MatchupCrouton.makeText(ContextProvider.getActivityContext(), ContextProvider.getApplicationContext().getString(R.string.delete_profile_failed), Style.ALERT).show();
                    }
                }

                @Override
                public void onSuccess(Object context, Void obj) {
                    // The success message is shown before DeleteAccount starts, so it appears even
                    // if the identity step later fails. For Facebook logins, DeleteAccount does
                    // nothing at all.
                    MatchupCrouton.makeText(ContextProvider.getActivityContext(), ContextProvider.getApplicationContext().getString(R.string.profile_deleted_successfully), Style.CONFIRM).show();
                    DeleteAccount();
                }
            })
        .execute();
    }

    /**
     * The executed task is returned to the caller. The subject parameter is stored in the
     * request's Reason field.
     */
    public static RetrieveHttpResultTask<ReportRequest,Void,Void> SendReport(String userId, String imageId, String subject, String content, String extra) {
        ReportRequest request = new ReportRequest();
        request.UserId = userId;
        request.ImageId = imageId;
        request.Reason = subject;
        request.Content = content;
        request.Extra = extra;

        return new HttpResultTask<Void>()
        .setHasAuthorization(true)
        .setContent(request)
        .setUrl("api/Report/Report")
            .addCallback(new AsyncCallback<Void>() {
                @Override
                public void onError(Object context, Exception e) {
                    if (e instanceof ResponseException) {
                        MatchupCrouton.makeText(ContextProvider.getActivityContext(), "User report failed. Please try again.", Style.ALERT).show();
                    }
                }

                @Override
                public void onSuccess(Object context, Void obj) {
                    MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Thanks for your report!", Style.CONFIRM).show();
                    super.onSuccess(context, obj);
                }
            }
        )
        .execute();
    }

    /**
     * Facebook logins skip this method entirely: no identity call and no logout. For other logins,
     * the username and password are each read from stored credentials.
     */
    public static void DeleteAccount() {
        if (!(MainViewModel.getInstance().getLoginViewModel().getLoginHandler() instanceof LoginWithFacebookActivityHandler)) {
            UserPasswordRequest request = new UserPasswordRequest();
            request.Username = LoginWithMatchupBasicActivityHandler.getCredentialsFromSharedPreferences().Username;
            request.Password = LoginWithMatchupBasicActivityHandler.getCredentialsFromSharedPreferences().Password;

            new HttpResultTask<Void>()
            .setCustomAuthorization("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET")
            .setContent(request)
            .setUrl("api/Identity/Delete")
                .addCallback(new AsyncCallback<Void>() {
                    @Override
                    public void onError(Object context, Exception e) {
                        if (e instanceof ResponseException) {
                            ActivityBase activityBase = ContextProvider.getActivityContext();
                            MatchupCrouton.makeText(activityBase, activityBase.getString(R.string.delete_profile_failed), Style.ALERT).show();
                        }
                    }

                    @Override
                    public void onSuccess(Object context, Void obj) {
                        // Writing an empty credentials object clears the stored login before
                        // logout runs.
                        LoginWithMatchupBasicActivityHandler.setCredentials(new LoginWithMatchupNewTokenCredentials());
                        MainViewModel.getInstance().getLoginViewModel().Logout(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_HOME);
                                // FLAG_ACTIVITY_NEW_TASK is required because the home intent is
                                // started from the application context, not an activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ContextProvider.getApplicationContext().startActivity(intent);
                            }
                        });
                    }
                })
            .execute();
        }
    }
}
