/*
 * Defines the common shape of a login provider handler. Each provider implements Login, AutoLogin,
 * ReLogin and Logout, and reports a successful sign-in by performing the action stored through
 * onAccessTokenReceived with a UserTokenInfo. The activity lifecycle hooks do nothing by default,
 * so a provider overrides only the ones it needs.
 */
package net.wellevo.matchup.viewmodels.handlers;

import android.content.Intent;
import android.os.Bundle;

import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.data.UserTokenInfo;
import net.wellevo.matchup.interfaces.IActivityHandler;
import net.wellevo.matchup.viewmodels.ViewModelBase;

/**
 * Base class for login provider handlers.
 */
public abstract class LoginActivityHandler extends ViewModelBase implements IActivityHandler{
	
	/** The action. */
	protected Action<UserTokenInfo> _action;

	/** Process the result of an activity.
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent) */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }
	
	/** Saves the current instance if possible.
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle) */
	public void OnSaveInstanceState(Bundle outState) { }

	/** Resumes the instance.
	 * @see android.app.Activity#onResume() */
	public void OnResume() { }

	/** Pause the instance.
	 * @see android.app.Activity#onPause() */
	public void OnPause() { }
	
	/** Set the action when we get a valid token.
	 * @param action The post login action. */
	public void onAccessTokenReceived(Action<UserTokenInfo> action) {
		
		// Only one action is held, so a later call replaces the earlier one. The subclasses check
		// for null before performing it, so a null action means a sign-in is not handed on.
		_action = action;
	}

	/** Login automatically if we have credentials. */
	public abstract void AutoLogin();

	/** Logout of login. */
	public abstract void Logout();
	
	/** Login again to the login provider. */
	public abstract void ReLogin();

	/** Login to the login provider. */
	public abstract void Login();
}
