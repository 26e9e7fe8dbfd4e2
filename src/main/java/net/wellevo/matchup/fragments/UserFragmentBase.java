/*
 * Holds the key of the user a fragment shows. The key is kept in the fragment arguments so it
 * survives recreation, and it is cached in a field after the first read.
 */
package net.wellevo.matchup.fragments;

import android.os.Bundle;

public abstract class UserFragmentBase extends FragmentBase {
    private String _userViewModel;

    public String getUserViewModel() {
        if (_userViewModel == null) {
            // Lazy read from the arguments. It needs setUserViewModel to have been called before.
            _userViewModel = getArguments().getString("userViewModel");
        }
        return _userViewModel;
    }

    public UserFragmentBase setUserViewModel(String userViewModel) {
        Bundle args = new Bundle();
        args.putString("userViewModel", userViewModel);
        setArguments(args);
        _userViewModel = userViewModel;
        return this;
    }
}
