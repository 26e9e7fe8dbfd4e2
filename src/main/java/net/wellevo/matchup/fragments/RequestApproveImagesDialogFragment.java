/*
 * Asks the user whether to request image approval. OK gathers requester details from the current
 * login handler and triggers the image-approval command, while Cancel only closes. The dialog
 * cannot be cancelled for its first three seconds. Every dismissal sends one analytics event whose
 * Action is "Ok", "Cancel", or the default "Ignore" when the dialog is closed another way.
 */
package net.wellevo.matchup.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.commands.ImageApprovalCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.data.LoginWithMatchupNewTokenCredentials;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.LoginViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.handlers.LoginActivityHandler;
import net.wellevo.matchup.viewmodels.handlers.LoginWithFacebookActivityHandler;
import net.wellevo.matchup.viewmodels.handlers.LoginWithMatchupBasicActivityHandler;

public class RequestApproveImagesDialogFragment extends DialogFragmentBase {

   /**
    * Set by the buttons before they dismiss and read by onDismiss. It stays "Ignore" when the
    * dialog is closed by back press or outside touch after the lock lifts.
    */
   private String mAction = "Ignore";

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      final Dialog dialog = super.onCreateDialog(savedInstanceState);

      // Back press and outside touch are ignored until the delayed runnable turns them on after
      // 3000 ms.
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);

      ContextProvider.getActivityContext().runOnUiDelayed(
              new Runnable() {
                 @Override
                 public void run() {
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                 }
              }, 3000);

      dialog.getWindow().getAttributes().windowAnimations = R.style.UserDialogAnimation;

      return dialog;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      view.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            //Do it, its approved...
            mAction = "Ok";

            // Request approval

            // get the email/name:
            String emailText;
            String requesterDetails = "";

            final String body = getString(R.string.image_approval_email_content);

            LoginViewModel loginViewModel = MainViewModel.getInstance().getLoginViewModel();
            LoginActivityHandler loginHandler = loginViewModel.getLoginHandler();

            // The requester details depend on the login type. Basic login adds the stored username
            // as the email, and Facebook login adds a fixed note. No handler, any other handler
            // type, or a missing credential or username leaves the details empty.
            if (loginHandler != null) {
               if (loginHandler instanceof LoginWithMatchupBasicActivityHandler) {
                  LoginWithMatchupNewTokenCredentials credential = LoginWithMatchupBasicActivityHandler.getCredentialsFromSharedPreferences();

                  if (credential != null && credential.Username != null) {
                     requesterDetails = "(Email: " + credential.Username + ")";
                  } else {
                     // No stored credentials: leave the requester details empty
                     requesterDetails = "";
                  }
               } else if (loginHandler instanceof LoginWithFacebookActivityHandler) {
                  requesterDetails = "(Logged in with Facebook)";
               }
            }

            // Example: a body "Please approve" with username "jo" gives "Please approve", a blank
            // line, then "(Email: jo)".
            emailText = body + "\n\n" + requesterDetails;

            FragmentActivity activity = getActivity();

            // The command runs only while the fragment is attached to an activity. Any exception
            // it throws is logged, and the dialog still closes.
            if (activity != null) {
               try {
                  ImageApprovalCommandHandler.RequestImageApprover();

               } catch (Exception ex) {
                  Log.e(RequestApproveImagesDialogFragment.class.getSimpleName(), ex.toString());
               }
            }

            dismissAllowingStateLoss();
         }
      });

      view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            //DO NOT do it, not approved...
            mAction = "Cancel";
            dismissAllowingStateLoss();
         }
      });
   }

   /**
    * Runs on every dismissal path, so the event carries the last button pressed, or "Ignore".
    */
   @Override
   public void onDismiss(final DialogInterface dialog) {

      Map<String, Object> params = new HashMap<String, Object>();

      params.put("Action", mAction);

      AnalyticsAgent.getInstance().sendEvent("Request Approve Images", params);

      super.onDismiss(dialog);
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
     super.onCreateView(inflater, container, savedInstanceState);
     View view = inflater.inflate(R.layout.dialog_app_request_approval, container, false);

      return view;
   }
}
