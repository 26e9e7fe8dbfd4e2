/*
 * Coordinates sign-in. The chosen provider, the auth token and the terms flag live in the
 * "UserInfo" shared preferences, and a provider-specific LoginActivityHandler is picked from the
 * stored or given provider name. When a handler reports an access token, fetchUserInfoAsync calls
 * that provider's account login endpoint and installs a new AccountViewModel on MainViewModel.
 * Logout unregisters push notifications, clears stored credentials, resets cached singletons and
 * task states, and returns to the login screen.
 */
package net.wellevo.matchup.viewmodels;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.caching.FeedViewModelResolver;
import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.data.LoginWithMatchupNewTokenCredentials;
import net.wellevo.matchup.data.UserTokenInfo;
import net.wellevo.matchup.dragdrop.DragDropViewHandler;
import net.wellevo.matchup.fragments.EditProfileFragment;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuation;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.models.BasicUserDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.handlers.LoginActivityHandler;
import net.wellevo.matchup.viewmodels.handlers.LoginWithFacebookActivityHandler;
import net.wellevo.matchup.viewmodels.handlers.LoginWithMatchupBasicActivityHandler;

public class LoginViewModel extends ViewModelBase {
	
	/**
	 * Kept in the shared "UserInfo" file, not per account, and logout only overwrites the four
	 * credential keys, so this flag survives logout.
	 */
	public static void setTermsOfServiceApproved() {
		SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean("TermsOfServiceApproved", true);
		
		editor.commit();
	}
	
	/**
	 * Rebuilds the handler from stored preferences first; with no saved provider, only a handler
	 * that is already set is asked to log in.
	 */
	public void AutoLogin() {
		RestoreLoginProvider();

		if (getLoginHandler() != null)
			getLoginHandler().AutoLogin();
	}

	/**
	 * A stored non-null provider also registers the token callback on the handler, and isLoggedIn
	 * follows only whether a token was saved.
	 */
	private void RestoreLoginProvider() {
		UserTokenInfo token = getAccessTokenFromSharedPreferences();

		SetLoginProvider(token.Provider);

		setIsLoggedIn(token.Token != null);

	}

	private LoginActivityHandler _loginHandler;

	public LoginActivityHandler getLoginHandler() {
		return _loginHandler;
	}

	public void setLoginHandler(LoginActivityHandler value) {
		LoginActivityHandler oldValue = _loginHandler;
		_loginHandler = value;
		firePropertyChange("loginHandler", oldValue, value);
	}

	/**
	 * Only "Matchup" and "Facebook" create a new handler; any other non-null name keeps the
	 * current one. The callback registered afterwards makes a received token trigger
	 * fetchUserInfoAsync.
	 */
	public void SetLoginProvider(String provider) {
		if (provider != null) {
			if (provider.equals("Matchup")) {
				setLoginHandler(new LoginWithMatchupBasicActivityHandler());
			} else if (provider.equals("Facebook")) {
				setLoginHandler(new LoginWithFacebookActivityHandler());
			}

			_loginHandler.onAccessTokenReceived(new UserTokenInfoAction());
		}
	}

	/**
	 * Creates a handler only when none exists, so a later call with another provider returns the
	 * existing handler unchanged.
	 */
	public LoginActivityHandler getLoginProvider(String provider) {
		if (_loginHandler == null) {
			SetLoginProvider(provider);
		}

		return _loginHandler;
	}

	public void fetchUserInfoAsync() {
		final UserTokenInfo token = getAccessTokenFromSharedPreferences();

		try {

			HttpResultTask<BasicUserDTO> resultTask = 
					new HttpResultTask<BasicUserDTO>();
			
			resultTask.setAffectsProgress(false);
			// The URL embeds the stored provider name, so provider "Facebook" gives
			// "api/FacebookAccount/Login", and the request is sent with authorization.
			resultTask.setContext(this).
					setAffectsProgress(true).
					setResultJsonType(BasicUserDTO.class). 
					setUrl("api/" + token.Provider + "Account/Login").
					setHasAuthorization(true).
					continueWith(new AsyncContinuation<BasicUserDTO>() {
						@Override
						public BasicUserDTO continueWith(Object context, BasicUserDTO result) {
							// Builds account state only from a non-null result, then returns the
							// result unchanged.
							if (result != null) {
								ImageFactory.getInstance().setUserDTO(result.UserId, result);
								
								AccountViewModel viewModel = new AccountViewModel(result.UserId);
								viewModel.setNickname(result.Nickname);
								viewModel.setIsApproved(result.IsApproved);
								
								if (result.Thumbnail != null) {
									// An empty thumbnail string marks the thumbnail private; a
									// null thumbnail leaves the flag alone.
									if (result.Thumbnail.equals("")) {
										viewModel.setIsPrivateThumbnail(true);
									}
								}
								
								// This user id is what Logout checks before it does anything.
								ServiceProvider.getInstance().setUserId(result.UserId);
								
								MainViewModel.getInstance().setAccountViewModel(viewModel);
							}
							
							return result;
						}
					}).
					addCallback(new AsyncCallback<BasicUserDTO>() {
						@Override
						public void onSuccess(Object context, BasicUserDTO result) {
							// A null result installed no account view model above, so the edit
							// profile dialog opens instead.
							if (result == null) {
								EditProfileFragment dialog = new EditProfileFragment();
							    dialog.show(ContextProvider.getActivityContext().getSupportFragmentManager(), EditProfileFragment.class.getCanonicalName());
							} else {
								Object currentDialog = ContextProvider.getActivityContext().getCurrentDialog();
								
								if (currentDialog instanceof EditProfileFragment) {
									// dismiss the edit profile dialog if it is still shown
									((EditProfileFragment)currentDialog).dismissAllowingStateLoss();
								}
								
								// Refreshes the installed account view model and reports its
								// thumbnail as the image changed from null, so bound views pick it
								// up again.
								AccountViewModel viewModel = MainViewModel.getInstance().getAccountViewModel();
								viewModel.setNickname(result.Nickname);
								viewModel.firePropertyChange("image", null, viewModel.getThumbnail());
							}
						}
					}).
					execute();
		} catch (Exception ex) {
			Log.e("Error", ex.toString());
		}
	}

	/**
	 * Returns without running runnableAfterCompletion when no user id is set; otherwise the
	 * runnable runs after CompleteLogOut.
	 */
	public void Logout(Runnable runnableAfterCompletion) {
		if (ServiceProvider.getInstance().getUserId() == null) {
			return;
		}
		
		MainViewModel.getInstance().setIsBusy(true);
		setIsBusy(true); // show progress bar
		
		ServiceProvider serviceProvider = ServiceProvider.getInstance(); 
		
		// Runs before CompleteLogOut, which resets the ServiceProvider instance.
		serviceProvider.getPushNotificationsService().unregisterInBackend();
		
		CompleteLogOut();
		
		if (runnableAfterCompletion != null) {
			runnableAfterCompletion.run();
		}
	}

	private void CompleteLogOut() {

		MainViewModel.getInstance().setActiveViewModel(MainViewModel.getInstance().getnearbyFilterViewModel());
		MainViewModel.getInstance().getBookmarkViewModel().setIsBookmarkExpanded(false);
		
		try {
			// Exceptions from Finalize are printed, and the finally block still runs.
			ServiceProvider.getInstance().Finalize();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// If Finalize left no user id, everything below is skipped, including clearing the
			// busy flags.
			if (ServiceProvider.getInstance().getUserId() == null) {
				return;
			}
			
			// Reloads the handler for the stored provider so that provider's own Logout runs.
			RestoreLoginProvider();
	
			if (_loginHandler != null)
				_loginHandler.Logout();
	
			_loginHandler = null;
	
			// A null token sets isLoggedIn false and isLoggingIn true.
			setLoginProviderDetailsToSharedPreferences(null, null, null, null);
			LoginWithMatchupBasicActivityHandler.setCredentials(new LoginWithMatchupNewTokenCredentials());
	
			// Cached view models, images and services are dropped, so the next user starts from
			// fresh instances.
			UserViewModelResolver.resetInstance();
			ImageViewModelResolver.resetInstance();
			FeedViewModelResolver.resetInstance();
			ImageFactory.resetInstance();
			DragDropViewHandler.resetInstance();
			ServiceProvider.resetInstance();
			
			setIsBusy(false); // hide progress bar
			MainViewModel.getInstance().setIsBusy(false);
			
			// Resetting the init task states lets the feeds and each bookmark interaction list
			// initialise again after the next sign-in.
			MainViewModel.getInstance().getAllFeedViewModel().getInitTask().getTaskState().reset();
			MainViewModel.getInstance().getnearbyFilterViewModel().getInitTask().getTaskState().reset();
						
			for (InteractionResultsViewModelBase viewModel : 
					MainViewModel.getInstance().getBookmarkViewModel().getInteractionResultsViewModels()) {
				viewModel.getInitTask().getTaskState().reset();
				viewModel.clear();
			}
	
			MainViewModel.getInstance().getnearbyFilterViewModel().getInitTask().getTaskState().reset();
			
			// Cleared before MainActivity decides whether to show the login fragment.
			MainViewModel.getInstance().setAccountViewModel(null);
				
			MainActivity.showLoginFragmentIfNotRegistered();		
		}
	}

	/**
	 * Does nothing without a handler; the current activity receives the handler before its Login
	 * starts.
	 */
	public void Login() {
		if (_loginHandler != null) {
			setIsLoggingIn(true);
			ContextProvider.getActivityContext().setHandler(_loginHandler);
			_loginHandler.Login();
		}
	}

	/**
	 * Any argument may be null, and Android treats a null string value as removing that key, which
	 * getAccessTokenFromSharedPreferences then reads back as null. The login flags change before
	 * commit writes the file.
	 */
	public void setLoginProviderDetailsToSharedPreferences(String provider,
			String scheme, String token, String extra) {
		SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("AccessToken", token);
		editor.putString("AuthScheme", scheme);
		editor.putString("LoginProvider", provider);
		editor.putString("Extra", extra);

		setIsLoggedIn(token != null);

		setIsLoggingIn(token == null);

		editor.commit();
	}

	public UserTokenInfo getAccessTokenFromSharedPreferences() {
		// Without an application context, an empty UserTokenInfo is returned and preferences are
		// not read.
		if (ContextProvider.getApplicationContext() == null) {
			return new UserTokenInfo();
		}

		SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

		UserTokenInfo token = new UserTokenInfo();

		token.Provider = settings.getString("LoginProvider", null);
		token.Scheme = settings.getString("AuthScheme", null);
		token.Token = settings.getString("AccessToken", null);
		token.Extra = settings.getString("Extra", null);

		return token;
	}

	private Boolean getTermsOfServiceApproved() {
		SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		
		return settings.getBoolean("TermsOfServiceApproved", false);
	}

	/**
	 * Lifecycle calls are forwarded only when a handler is set.
	 */
	public void OnSaveInstanceState(Bundle outState) {
		if (_loginHandler != null) {
			_loginHandler.OnSaveInstanceState(outState);
		}
	}

	public void OnResume() {
		if (_loginHandler != null) {
			_loginHandler.OnResume();
		}
	}

	public void OnPause() {
		if (_loginHandler != null) {
			_loginHandler.OnPause();
		}
	}

	/**
	 * Being static, it holds no reference to the LoginViewModel that registered it, and on each
	 * token it uses MainViewModel's current login view model.
	 */
	private static class UserTokenInfoAction implements Action<UserTokenInfo> {
		@Override
		public void perform(UserTokenInfo value) {
			MainViewModel.getInstance().getLoginViewModel().fetchUserInfoAsync();
		}
	}

	private CreateMatchupAccountViewModel createMatchupAccountViewModel;

	public CreateMatchupAccountViewModel getCreateMatchupAccountViewModel() {
		if (createMatchupAccountViewModel == null) {
			createMatchupAccountViewModel = new CreateMatchupAccountViewModel();
		}

		return createMatchupAccountViewModel;
	}

	/**
	 * Kept in a per-account file named from the current user id, so user id "42" uses
	 * "Account_42". It therefore needs an account view model and applies only to that user.
	 */
	public void setPrivacyPolicyApproved() {
		SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Account_" + MainViewModel.getInstance().getAccountViewModel().getUserId(), Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean("PrivacyPolicyApproved", true);
		
		editor.commit();
	}

	private Boolean getPrivacyPolicyApproved() {
		SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Account_" + MainViewModel.getInstance().getAccountViewModel().getUserId(), Context.MODE_PRIVATE);
		
		return settings.getBoolean("PrivacyPolicyApproved", false);
	}

	/**
	 * Changed only through their setters, which fire property changes with boxed old and new
	 * values.
	 */
	private boolean isLoggedIn;
	private boolean isLoggingIn;
	private boolean isBusy;
	
	public boolean getIsLoggedIn() {
		return isLoggedIn;
	}

	public void setIsLoggedIn(boolean value) {
		Boolean oldValue = isLoggedIn;
		
		isLoggedIn = value;
		
		firePropertyChange("isLoggedIn", oldValue, value);
	}

	public boolean getIsLoggingIn() {
		return isLoggingIn;
	}

	public void setIsLoggingIn(boolean value) {
		Boolean oldValue = isLoggingIn;
		
		isLoggingIn = value;
		
		firePropertyChange("isLoggingIn", oldValue, value);
	}

	public boolean getIsBusy() {
		return isBusy;
	}

	public void setIsBusy(boolean value) {
		Boolean oldValue = isBusy;
		
		isBusy = value;
		
		firePropertyChange("isBusy", oldValue, value);
	}
}
