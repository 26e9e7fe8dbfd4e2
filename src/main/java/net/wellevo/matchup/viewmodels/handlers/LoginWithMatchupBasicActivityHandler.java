/*
 * Signs the user in with a Matchup username and password kept in the "UserInfo" shared
 * preferences. LoginWithCredentials validates and stores the pair, then calls AutoLogin. AutoLogin
 * opens the account fragment when nothing is stored; when credentials exist and the user id is
 * "NON_REGISTERED", it posts them to the identity server's login endpoint. A successful reply
 * becomes a Basic UserTokenInfo handed to the stored action. ForgotPassword posts an e-mail
 * address to the reset endpoint and tracks the request through the observable isForgetPasswordBusy
 * property.
 */
package net.wellevo.matchup.viewmodels.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.activities.MatchupAccountFragment;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.config.Config;
import net.wellevo.matchup.data.LoginWithMatchupNewTokenCredentials;
import net.wellevo.matchup.data.UserTokenInfo;
import net.wellevo.matchup.fragments.LoginFragment;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.RetryException;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.CreateMatchupAccountViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

/**
 * Handles login with a Matchup account using basic credentials.
 */
public class LoginWithMatchupBasicActivityHandler extends LoginActivityHandler {
	
	/** The id. */
	public static final String Id = "Matchup";	
	
	/**
	 * This flag is raised for the whole of a ForgotPassword request. Changes go through
	 * setIsForgetPasswordBusy so observers are notified.
	 */
	private Boolean isForgetPasswordBusy = false;
	
	/**
	 * Gets the credentials from shared preferences.
	 * @return the credentials from shared preferences
	 */
	public static LoginWithMatchupNewTokenCredentials getCredentialsFromSharedPreferences() {
		
		// Mode 0 is MODE_PRIVATE. setCredentials writes the same file and keys, but through the
		// activity context.
		SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("UserInfo", 0);
				
		LoginWithMatchupNewTokenCredentials credentials = new LoginWithMatchupNewTokenCredentials();
		credentials.Username = settings.getString("MatchupUsername", null);
		credentials.Password = settings.getString("MatchupPassword", null);
		credentials.Scope = settings.getString("MatchupScope", null);
		credentials.GrantType = settings.getString("MatchupGrantType", null);
		
		// A missing username counts as no credentials at all, even if other keys are present.
		// AutoLogin tests for this null to decide whether to ask the user.
		if (credentials.Username == null) {
			
			credentials = null;
		}
		
		return credentials;
	}
	
	/**
	 * Sets the credentials.
	 * @param credentials
	 *            the new credentials
	 */
	public static void setCredentials(LoginWithMatchupNewTokenCredentials credentials) {
		
		SharedPreferences settings = ContextProvider.getActivityContext().getSharedPreferences("UserInfo", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("MatchupUsername", credentials.Username);
		editor.putString("MatchupPassword", credentials.Password);
		editor.putString("MatchupScope", credentials.Scope);
		editor.putString("MatchupGrantType", credentials.GrantType);
		// commit writes synchronously, so the values can already be read by the AutoLogin call
		// that follows in LoginWithCredentials.
		editor.commit();
	}

	/** Nothing to do on logout for this provider. */
	@Override
	public void Logout() {

	}

	/** Login to Matchup idsrv automatically. */
	@Override
	public void AutoLogin() {		

		LoginWithMatchupNewTokenCredentials credentials = getCredentialsFromSharedPreferences(); 
		
		// With no stored credentials, the user is asked for them. With stored credentials, the
		// request is sent only while the user id is "NON_REGISTERED"; otherwise nothing happens.
		if (credentials == null) {
			
			Login();
		} else if (ServiceProvider.getInstance().getUserId().equals("NON_REGISTERED")) {
			
			LoginInternal();
		}
	}

	/** Nothing to do on re-login for this provider. */
	@Override
	public void ReLogin() {

	}

	/** Login to Matchup idsrv manually by showing the account fragment. */
	@Override
	public void Login() {
		
		Context context = ContextProvider.getApplicationContext();
		
		if (context != null) {
		
			// Backing out of the account fragment reopens the LoginFragment, posted to the UI
			// thread.
			new MatchupAccountFragment().setBackOperation(new Func<Boolean>() {
				
				@Override
				public Boolean get() {
					
					ContextProvider.getActivityContext().runOnUi(new Runnable() {
						@Override
						public void run() {
							
							new LoginFragment().show(ContextProvider.getActivityContext().getSupportFragmentManager(), LoginFragment.class.getCanonicalName());							
						}
					});
					
					return false;
				}
			}).show(ContextProvider.getActivityContext().getSupportFragmentManager(), MatchupAccountFragment.class.getCanonicalName());
		}	
	}

	/** Marks the login as busy and logs in with the stored credentials. */
	private void LoginInternal() {
		
		try {

			// The flag is set before the request starts, and the request's error callback clears
			// it.
			MainViewModel.getInstance().getLoginViewModel().setIsBusy(true);
			
			LoginWithNewToken();	
			
		} catch (Exception ex) {
			
			Log.e("Error", ex.toString());
		}
	}

	/** Sends the stored credentials to the identity server login endpoint. */
	private void LoginWithNewToken() {

		// The request carries the client's custom authorization instead of a user one. Its body is
		// read from shared preferences, so stored credentials must exist before this runs, as
		// AutoLogin ensures. Progress is shown only while the user id is "NON_REGISTERED".
		new HttpResultTask<Void>()
			.setContext(this)
			.setHasAuthorization(false)
			.setResultJsonType(Void.class)
			.setBaseAddress(Config.getIdsrvHostAddress())
			.setUrl("api/Identity/Login")
			.setAffectsProgress(ServiceProvider.getInstance().getUserId().equals("NON_REGISTERED"))
			.setCustomAuthorization("Matchup", "YOUR_CLIENT_SECRET")			
			.setContent(getCredentialsFromSharedPreferences().asBasicRequest())
			.addCallback(new AsyncCallback<Void>() {

				@Override
				public void onError(Object context, Exception e) {
					
					// A RetryException is passed over here. Any other error clears the busy flag
					// and shows the invalid-credentials alert, and it reopens the account fragment
					// unless a login is in progress.
					if ((e instanceof RetryException) == false) {
						
						MainViewModel.getInstance().getLoginViewModel().setIsBusy(false);
						ActivityBase activityBase = ContextProvider.getActivityContext();
						MatchupCrouton.makeText(activityBase, activityBase.getString(R.string.username_or_password_invalid), Style.ALERT).show();
						
						if (MainViewModel.getInstance().getLoginViewModel().getIsLoggingIn() == false) {
							
							MatchupAccountFragment caff = new MatchupAccountFragment();
							caff.show(ContextProvider.getActivityContext().getSupportFragmentManager(), MatchupAccountFragment.class.getCanonicalName());
						}
					}
				}
				
				@Override
				public void onSuccess(Object context, Void result) {
						
					UpdatResult();					
				}
				
				@Override
				public void onComplete(Object context) {
					super.onComplete(context);
				}
			}).execute();
	}

	/** Invoke login callback passing the Matchup basic credentials. */
	private void UpdatResult() {
		
		if (_action != null) {
			
			UserTokenInfo token = new UserTokenInfo();
			token.Scheme = "Basic";
			token.Token = String.format("%s:%s", getCredentialsFromSharedPreferences().Username, getCredentialsFromSharedPreferences().Password);
			token.Provider = Id;
			
			MainViewModel.getInstance().getLoginViewModel().setLoginProviderDetailsToSharedPreferences(token.Provider, token.Scheme, token.Token, token.Extra);
			
			_action.perform(token);
		}
	}
	
	/**
	 * Requests a password reset for the given e-mail address.
	 */
	public void ForgotPassword(String username) {		

		try	{
			
			// The flag is raised before validation, so every exit lowers it again: an invalid
			// address, a failed request, a successful request and a thrown exception.
			setIsForgetPasswordBusy(true);
			ActivityBase activity = ContextProvider.getActivityContext();
			
			if (! CreateMatchupAccountViewModel.validateEmail(username)) {			
				
				 MatchupCrouton.makeText(activity, activity.getString(R.string.enter_valid_email), Style.ALERT).show();
				 setIsForgetPasswordBusy(false);
			} else {
				
				new HttpResultTask<Void>()
					.setBaseAddress(Config.getIdsrvHostAddress())
					.setCustomAuthorization("Matchup", "YOUR_CLIENT_SECRET")
					.setContent(username)
					.setUrl("api/Identity/ForgotPassword")
					.addCallback(new AsyncCallback<Void>() {

						@Override
						public void onError(Object context, Exception e) {
							
							LoginWithMatchupBasicActivityHandler.this.setIsForgetPasswordBusy(false);							
							MatchupCrouton.makeText(ContextProvider.getActivityContext(), ContextProvider.getActivityContext().getString(R.string.error_occurred), Style.ALERT).show();
						}
						
						@Override
						public void onSuccess(Object context, Void result) {
							
							LoginWithMatchupBasicActivityHandler.this.setIsForgetPasswordBusy(false);
						}
					}).execute();
			}
			
		} catch(Exception ex) {
			
			Log.e("Error", ex.toString());
			setIsForgetPasswordBusy(false);
		}
	}

	/**
	 * Gets whether a forgot password request is busy.
	 * @return whether a forgot password request is busy
	 */
	public Boolean getIsForgetPasswordBusy() {
		
		return isForgetPasswordBusy;
	}
	
	/**
	 * Sets whether a forgot password request is busy.
	 * @param isBusy
	 *            the new busy state
	 */
	public void setIsForgetPasswordBusy(Boolean isBusy) {
		
		Boolean oldValue = this.isForgetPasswordBusy;
		this.isForgetPasswordBusy = isBusy;
		// Both the previous and the new value are passed, so observers of "isForgetPasswordBusy"
		// can tell what changed.
		firePropertyChange("isForgetPasswordBusy", oldValue, isBusy);
	}
	
	/**
	 * On login with credentials.
	 */
	public void LoginWithCredentials(LoginWithMatchupNewTokenCredentials credentials) {
		
		ActivityBase activity = ContextProvider.getActivityContext();
		
		// The checks run in order: a malformed e-mail is reported first, then an empty password.
		// Only when both pass are the credentials stored and AutoLogin started, and AutoLogin
		// sends them only while the user id is "NON_REGISTERED".
		if (! CreateMatchupAccountViewModel.validateEmail(credentials.Username)) {
						
			 MatchupCrouton.makeText(activity, activity.getString(R.string.email_not_valid), Style.ALERT).show();					
		} else if (credentials.Password.length() < 1) {
			
			 MatchupCrouton.makeText(activity, activity.getString(R.string.please_enter_password), Style.ALERT).show();			
		} else {

			setCredentials(credentials);
			
			AutoLogin();
		}
	}
}
