/*
 * Shows a full-screen login dialog for account credentials, with buttons to log in with Facebook
 * instead, open the LoginFragment for users without an account, or request a password reset. The
 * email field is prefilled from stored credentials, or from the device account email when none are
 * stored. Login builds password-grant credentials from the fields and passes them to the "Matchup"
 * login provider. While resumed, the fragment listens to the login view model so it can show busy
 * progress on the login button and dismiss itself once logged in.
 */
package net.wellevo.matchup.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.data.LoginWithMatchupNewTokenCredentials;
import net.wellevo.matchup.fragments.DialogFragmentBase;
import net.wellevo.matchup.fragments.LoginFragment;
import net.wellevo.matchup.utils.AccountHelper;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.LoginViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.handlers.LoginWithMatchupBasicActivityHandler;

public class MatchupAccountFragment
    extends DialogFragmentBase
    implements PropertyChangeListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

        // Gives the dialog window a semi-transparent background behind the inflated layout.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.matchuptheme_color_semi_transparent)));
		View view = inflater.inflate(R.layout.fragment_matchupaccount, container, false);

        // log in from the keyboard's action key
        ((EditText)view.findViewById(R.id.passwordText)).setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            // Any editor action on the password field starts a login; returning false lets the
            // default action handling continue.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                MatchupAccountFragment.this.Login();
                return false;
            }
        });

        Button loginButton= (Button)view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AnalyticsAgent.getInstance().sendEvent("MatchupAccountFragment: Login");
                Login();
            }
        });

        // Underline text for Forgot My Password
        Button forgotPasswordButton = (Button)view.findViewById(R.id.forgotMyPasswordTextView);
        // OR-ing in the underline flag keeps the button's existing paint flags.
        forgotPasswordButton.setPaintFlags(forgotPasswordButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        forgotPasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AnalyticsAgent.getInstance().sendEvent("MatchupAccountFragment: Forgot Password");
                // The cast assumes the provider registered as "Matchup" is a
                // LoginWithMatchupBasicActivityHandler.
                LoginWithMatchupBasicActivityHandler handler = (LoginWithMatchupBasicActivityHandler)MainViewModel.getInstance().getLoginViewModel().getLoginProvider("Matchup");
                final Dialog myDialog = new MatchupWhiteDialog(MatchupAccountFragment.this.getActivity());
                myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                myDialog.setContentView(R.layout.matchup_forgotpassword);

                final TextView textView = (TextView)myDialog.findViewById(R.id.emailAddressText);

                // The reset address is prefilled with the stored username, or with the device
                // account email when nothing is stored.
                LoginWithMatchupNewTokenCredentials creds = LoginWithMatchupBasicActivityHandler.getCredentialsFromSharedPreferences();
                if(creds!=null)
                {
                    textView.setText(creds.Username);
                }
                else
                {
                    Context nativeContext = ContextProvider.getApplicationContext();
                    String email = AccountHelper.getEmail(nativeContext);

                    textView.setText(email);
                }
                myDialog.setTitle(null);

                Button cancelButton = (Button)myDialog.findViewById(R.id.cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        myDialog.cancel();
                    }
                });

                Button okButton = (Button)myDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Sends the trimmed address to the handler, then closes the dialog.
                        handler.ForgotPassword(textView.getText().toString().trim());
                        myDialog.dismiss();
                    }
                });

                // from now on only the "done" action key logs in
                ((EditText)view.findViewById(R.id.passwordText)).setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        // Other action ids do nothing, and false leaves the default handling in
                        // place.
                        if(actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            MatchupAccountFragment.this.Login();
                        }

                        return false;
                    }
                });

                myDialog.show();
            }
        });

        EditText usernameEditText = (EditText)view.findViewById(R.id.emailEditText);
        EditText passwordEditText = (EditText)view.findViewById(R.id.passwordText);

        // Username and password are filled separately, and only when each is non-null. With no
        // stored credentials, only the username is filled, from the device email.
        LoginWithMatchupNewTokenCredentials credentialsFromSharedPreferences = LoginWithMatchupBasicActivityHandler.getCredentialsFromSharedPreferences();
        if(credentialsFromSharedPreferences != null)
        {
            if(credentialsFromSharedPreferences.Username != null)
            {
                usernameEditText.setText(credentialsFromSharedPreferences.Username);
            }

            if(credentialsFromSharedPreferences.Password != null)
            {
                passwordEditText.setText(LoginWithMatchupBasicActivityHandler.getCredentialsFromSharedPreferences().Password);
            }
        }
        else
        {
            Context nativeContext = ContextProvider.getApplicationContext();
            String email = AccountHelper.getEmail(nativeContext);
            usernameEditText.setText(email);
        }

        View loginWithFacebook = view.findViewById(R.id.matchup_loginWithFacebook);
        View loginWithMatchup = view.findViewById(R.id.matchup_loginWithMatchup);

        loginWithFacebook.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AnalyticsAgent.getInstance().sendEvent("MatchupAccountFragment: Login with Facebook");
                LoginWith("Facebook");
            }
        });

        loginWithMatchup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Show the login screen
                AnalyticsAgent.getInstance().sendEvent("MatchupAccountFragment: Doesn't have an account");

                // Dismisses with state loss allowed, so it does not throw if state was already
                // saved, then shows the LoginFragment through the activity context's fragment
                // manager.
                MatchupAccountFragment.this.dismissAllowingStateLoss();
                (new LoginFragment()).show(ContextProvider.getActivityContext().getSupportFragmentManager(), LoginFragment.class.getCanonicalName());
            }
        });

		return view;
	}

    /**
     * Sets the context from this fragment's activity when no application context is available,
     * closes the dialog, selects the provider by name and starts the login.
     */
    private void LoginWith(String loginProvider)
    {
        if(ContextProvider.getApplicationContext() == null)
        {
            ContextProvider.setContext((ActivityBase)getActivity());
        }

        dismissAllowingStateLoss();
        LoginViewModel viewModel = MainViewModel.getInstance().getLoginViewModel();
        viewModel.SetLoginProvider(loginProvider);
        viewModel.Login();
    }

    /**
     * Reads the fields from getView(), so it is valid only while the view exists. The username is
     * trimmed but the password is not, so spaces in it are kept; scope and grant type are fixed.
     */
    private void Login()
    {
        EditText usernameEditText = (EditText)getView().findViewById(R.id.emailEditText);
        EditText passwordEditText = (EditText)getView().findViewById(R.id.passwordText);
        LoginWithMatchupBasicActivityHandler loginWithMatchupActivityHandler = (LoginWithMatchupBasicActivityHandler)MainViewModel.getInstance().getLoginViewModel().getLoginProvider("Matchup");

        LoginWithMatchupNewTokenCredentials credentials = new LoginWithMatchupNewTokenCredentials();
        credentials.Username = usernameEditText.getText().toString().trim();
        credentials.Password = passwordEditText.getText().toString();
        credentials.Scope = "https://idsrv.app.example/";
        credentials.GrantType = "password";
        loginWithMatchupActivityHandler.LoginWithCredentials(credentials);
    }

    @Override
    public void onResume()
    {
        // Registers on resume, and onPause asks the view model to remove this fragment, so updates
        // are meant to arrive only while the fragment is in front.
        MainViewModel.getInstance().getLoginViewModel().addPropertyChangeListener(new WeakPropertyChangeListener(this, MainViewModel.getInstance().getLoginViewModel()));
        super.onResume();
    }

    @Override
    public void onPause()
    {
        MainViewModel.getInstance().getLoginViewModel().removePropertyChangeListener(this);
        super.onPause();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Applies the custom enter and exit animation style to the dialog window.
        dialog.getWindow().getAttributes().windowAnimations = R.style.UserDialogAnimation;
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // getDialog returns null when the fragment is not shown as a dialog; otherwise the window
        // is stretched to fill the screen.
        if(getDialog() != null)
        {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * While busy, the button shows indeterminate progress at 50; when idle it returns to 0. It
     * stays enabled either way.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        final LoginViewModel loginViewModel = MainViewModel.getInstance().getLoginViewModel();
        if(event.getPropertyName().equals("isBusy") == true)
        {
            CircularProgressButton loginButton = (CircularProgressButton)getView().findViewById(R.id.loginButton);
            loginButton.setIndeterminateProgressMode(true);
            loginButton.setEnabled(true);
            loginButton.setProgress(loginViewModel.getIsBusy() ? 50 : 0);
        }

        // Dismisses only on an isLoggedIn change to true; logouts are ignored.
        if(event.getPropertyName().equals("isLoggedIn") == true && loginViewModel.getIsLoggedIn())
        {
            dismissAllowingStateLoss();
        }
    }
}
