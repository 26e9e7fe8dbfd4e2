/*
 * Signs the user in through the Facebook SDK Session API and turns an opened session's access
 * token into an OAuth UserTokenInfo, which is passed to the stored action. Login first tries to
 * reopen a cached session without any UI. If that fails, it builds a fresh session that tries
 * single sign-on and falls back to the web dialog. Every session carries the one callback from
 * getCallback, which routes state changes to OnSessionStateChange. Activity results must be
 * forwarded through onActivityResult so the SDK can finish the flow, and OnResume and OnPause
 * attach and detach that same callback. When a session closes while MainActivity is current, login
 * is retried with SSO suppressed.
 */
package net.wellevo.matchup.viewmodels.handlers;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.data.UserTokenInfo;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

/**
 * Handles login with the Facebook SDK.
 */
public class LoginWithFacebookActivityHandler extends LoginActivityHandler {

	/** The session callback. */
	private transient Session.StatusCallback mSessionCallback;
	
	/** The id. */
	public static final String Id = "Facebook";

	/** Gets the callback.
	 * @return the callback */
	public Session.StatusCallback getCallback() {
		
		// The callback is created once and then reused, so the object removed in OnPause is the
		// same one added in Login, LoginSuppressed and OnResume. Being transient keeps it out of
		// Java serialization.
		if (mSessionCallback == null) {
			mSessionCallback =
				new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						OnSessionStateChange(session, state, exception);
				}
			};
		}
		
		return mSessionCallback;
	}

	/** Logout from Facebook SDK session. */
	@Override
	public void Logout() {
		
		if (Session.getActiveSession() != null) {
			// The cached token is cleared as well as the session closed, so a later Login cannot
			// reopen the session silently from cache.
			Session.getActiveSession().closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}

	/** Try to Login to Facebook SDK automatically. */
	@Override
	public void AutoLogin() {

		Login();
	}

	/** Display a Facebook login failure message to the user. */
	@Override
	public void ReLogin() {
		
		ContextProvider.getActivityContext().runOnUi(new Runnable() {
			@Override
			public void run() {
				
				MatchupCrouton.makeText(ContextProvider.getActivityContext(), ContextProvider.getApplicationContext().getString(R.string.facebook_login_failed), Style.ALERT).show();
			}
		});
	}

	/** Login to Facebook SDK manually. */
	@Override
	public void Login() {

		Session s = null;
		
		try {
			
			// Passing false forbids login UI: the SDK opens a session only from a cached token and
			// otherwise returns null. An exception is printed and then treated the same as null.
			s = Session.openActiveSession(ContextProvider.getActivityContext(), false, getCallback());
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
		
		if (s == null) {
			
			Session session = new Session.Builder(ContextProvider.getActivityContext()).build();
			Session.setActiveSession(session);
			
			session.addCallback(getCallback());
			
			Session.OpenRequest openRequest = new Session.OpenRequest(ContextProvider.getActivityContext());
			// SSO_WITH_FALLBACK tries the installed Facebook app first and falls back to the web
			// login dialog.
			openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			
			session.openForRead(openRequest);			
		}
	}

	/** Logs the hash keys of the app signatures. */
	private void CheckHashKey() {

		try {
			
			// Each signing certificate is hashed with the "SHA" MessageDigest and logged in Base64
			// under the tag "Hash key". Any failure is only logged.
			PackageInfo info = ContextProvider.getActivityContext().getPackageManager().getPackageInfo("net.wellevo.matchup", PackageManager.GET_SIGNATURES);
			
			for (Signature signature : info.signatures) {
				
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String key = new String(Base64.encode(md.digest(), 0));
				Log.e("Hash key", key);
			}
			
		} catch (PackageManager.NameNotFoundException e1) {
			
			Log.e("Name not found", e1.toString());
		} catch (NoSuchAlgorithmException e) {
			
			Log.e("No such an algorithm", e.toString());
		} catch (Exception e) {
			
			Log.e("Exception", e.toString());
		}
	}
	
	/** Process the result of a get access token activity.
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent) */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Forward the result to the session unless there is none or the user cancelled
		if (Session.getActiveSession() != null && resultCode != 0) {
			
			// The SDK uses this result to complete the pending open request, then reports the new
			// state through the callback.
			Session.getActiveSession().onActivityResult(ContextProvider.getActivityContext(), requestCode, resultCode, data);
		} else {
						
			// When there is no session or the result is RESULT_CANCELED (0), the handler is
			// detached from the login view model and the login screen is offered again.
			MainViewModel.getInstance().getLoginViewModel().setLoginHandler(null);
			MainActivity.showLoginFragmentIfNotRegistered();
		}
	}

	/** Respond to session state changes.
	 * @param session the session
	 * @param state the state
	 * @param exception the exception */
	public void OnSessionStateChange(Session session, SessionState state, Exception exception) {

		// Callbacks from sessions that are no longer active are ignored, such as a session
		// replaced by LoginSuppressed.
		if (session == Session.getActiveSession()) {
			
			// Get context.
			ActivityBase context = ContextProvider.getActivityContext();
			
			if (state.isOpened()) {
				
				String updatedToken = Session.getActiveSession().getAccessToken();
				
				// The action runs only when the token differs from the one stored in shared
				// preferences, so repeated open notifications with the same token do not log in
				// twice. A null token also passes this test.
				if ((updatedToken == null || !updatedToken.equals(MainViewModel.getInstance().getLoginViewModel().getAccessTokenFromSharedPreferences().Token))) {
					
					if (_action != null) {
						
						UserTokenInfo token = new UserTokenInfo();						
						token.Scheme = "OAuth";						
						token.Token = updatedToken;
						token.Provider = Id;

						// The token is stored before the action runs, so the comparison above sees
						// it on the next notification.
						MainViewModel.getInstance().getLoginViewModel().setLoginProviderDetailsToSharedPreferences(token.Provider, token.Scheme, token.Token, null);

						_action.perform(token);
					}
				}
			} else if (state.isClosed()) {
				
				if (session != null) {

					session.closeAndClearTokenInformation();
				}
					
				// Outside MainActivity, the login flags are reset and the login screen is shown.
				// Inside MainActivity, an ordinary close starts LoginSuppressed, while
				// CLOSED_LOGIN_FAILED shows the login screen with an info message.
				if ((context instanceof MainActivity) == false) {
					
					MainViewModel.getInstance().getLoginViewModel().setIsLoggingIn(false);
					MainViewModel.getInstance().getLoginViewModel().setIsLoggedIn(false);
					MainActivity.showLoginFragmentIfNotRegistered();
				} else {
					
					if (state != SessionState.CLOSED_LOGIN_FAILED) {
						
						LoginSuppressed();
					} else {
						
						MainActivity.showLoginFragmentIfNotRegistered();
						MatchupCrouton.makeText(ContextProvider.getActivityContext(), ContextProvider.getApplicationContext().getString(R.string.facebook_login_failed), Style.INFO).show();

					}
				}
				
			} else if (state == SessionState.CLOSED_LOGIN_FAILED) {

				MatchupCrouton.makeText(context, context.getString(R.string.facebook_login_failed), Style.ALERT).show();
			}
		}
	}

	/** Login with suppressed SSO. */
	private synchronized void LoginSuppressed() {

		// Works like the fallback path of Login but with SUPPRESS_SSO, which forces the web
		// dialog. The new session replaces the active one, so any later callbacks from the closed
		// session fail the check in OnSessionStateChange.
		Session session = new Session.Builder(ContextProvider.getActivityContext()).build();
		Session.setActiveSession(session);
		
		session.addCallback(getCallback());
		
		Session.OpenRequest openRequest = new Session.OpenRequest(ContextProvider.getActivityContext());
		openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
		
		session.openForRead(openRequest);
	}

	/** Saves the current instance if possible.
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle) */
	@Override
	public void OnSaveInstanceState(Bundle outState) {
		
		// Save Facebook SDK session state.
		if (Session.getActiveSession() != null) {

			// Writes the active session into the bundle so it can be restored when the activity is
			// recreated.
			Session.saveSession(Session.getActiveSession(), outState);
		}
	}

	/** Resumes the instance.
	 * @see android.app.Activity#onResume() */
	@Override
	public void OnResume() {
		
		// Register Facebook SDK state change notifications again.
		if (Session.getActiveSession() != null) {

			// Re-adds the callback that OnPause removed, so state changes reach this handler
			// again.
			Session.getActiveSession().addCallback(getCallback());
		}
	}

	/** Pause the instance.
	 * @see android.app.Activity#onPause() */
	@Override
	public void OnPause() {
		
		// Unregister Facebook SDK state change notifications.
		if (Session.getActiveSession() != null) {

			Session.getActiveSession().removeCallback(getCallback());
		}
	}
}
