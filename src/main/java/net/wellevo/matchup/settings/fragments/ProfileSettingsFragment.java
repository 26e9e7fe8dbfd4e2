/*
 * Builds the profile settings screen, a list of menu rows each wired to an action: opening the
 * profile editor dialog, confirming and locking all private photos, showing the block list,
 * swapping in the account settings screen, and logging out. onCreateView inflates the layout and
 * hands it to initView. initView attaches every click listener and then calls the base initView,
 * so the base class's entrance animation starts after the listeners are set. The account row uses
 * the app's back stack service, not the fragment back stack, to return here.
 */
package net.wellevo.matchup.settings.fragments;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.wellevo.matchup.activities.MatchupDialog;
import net.wellevo.matchup.commands.BlockCommandHandler;
import net.wellevo.matchup.commands.SettingsCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.data.UserTokenInfo;
import net.wellevo.matchup.fragments.EditProfileFragment;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.models.BasicUserDTO;
import net.wellevo.matchup.services.BackStackListener;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class ProfileSettingsFragment extends SettingsFragmentBase
{
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout must contain every menu id used in initView and the ids the base class looks
        // up, since each findViewById result is used directly without a null check.
        View rootView = inflater.inflate(R.layout.profile_settings_fragment, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public View initView(View view)
    {
        view.findViewById(R.id.editProfileSettingsMenu).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditProfileFragment editProfileFragment = new EditProfileFragment();
                // EditProfileFragment is shown as a dialog through the activity's support fragment
                // manager, whereas the account row below uses the framework manager that matches
                // this class's android.app.Fragment base.
                editProfileFragment.show(ContextProvider.getActivityContext().getSupportFragmentManager(), EditProfileFragment.class.getCanonicalName());
            }
        });

        view.findViewById(R.id.lockPrivatePhotosSettingsMenu).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new dialog is built on each click from the shared text dialog layout, with its
                // title and message filled from string resources.
                final Dialog myDialog = new MatchupDialog(view.getContext());
                myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                myDialog.setContentView(R.layout.matchup_textdialog);
                myDialog.setTitle(null);

                TextView title = (TextView)myDialog.findViewById(R.id.title);
                title.setText(view.getContext().getResources().getString(R.string.lock_private_photos));

                TextView message = (TextView)myDialog.findViewById(R.id.text);
                message.setText(view.getContext().getResources().getString(R.string.lock_private_photos_confirmation));

                Button cancelButton = (Button) myDialog.findViewById(R.id.cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        myDialog.cancel();
                    }
                });

                Button okButton = (Button) myDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The lock request is issued before the dialog closes; the cancel button
                        // closes it without sending any request.
                        SettingsCommandHandler.LockAllPrivatePhotos();
                        myDialog.dismiss();
                    }
                });
                myDialog.show();
            }
        });

        view.findViewById(R.id.blockedGuysSettingsMenu).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BlockCommandHandler.ShowBlockListDialog();
            }
        });

        view.findViewById(R.id.accountSettingsMenuItem).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentManager man = ContextProvider.getActivityContext().getFragmentManager();
                FragmentTransaction trans = man.beginTransaction();
                // The account screen replaces this one in the same container without a fragment
                // back stack entry, so returning is handled by the listener pushed next.
                trans.replace(R.id.guillotine_content, new AccountSettingsFragment(), AccountSettingsFragment.class.getSimpleName())
                        .disallowAddToBackStack()
                        .commit();
                // When the back stack service deactivates this entry, onDeactivate puts this same
                // fragment instance back into the container and then lets the base listener finish
                // its own handling.
                ServiceProvider.getInstance().getBackStackService().push(new BackStackListener(AccountSettingsFragment.class.toString())
                {
                    @Override
                    public void onDeactivate()
                    {
                        FragmentManager man = ContextProvider.getActivityContext().getFragmentManager();
                        FragmentTransaction trans = man.beginTransaction();
                        trans.replace(R.id.guillotine_content, ProfileSettingsFragment.this, ProfileSettingsFragment.class.getSimpleName())
                                .disallowAddToBackStack()
                                .commit();
                        super.onDeactivate();
                    }
                });
            }
        });

        view.findViewById(R.id.logoutSettingMenuItem).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The stored token supplies the Provider value, which is placed in the request
                // path between "api/" and "Account/Login".
                UserTokenInfo loginInfo = MainViewModel.getInstance().getLoginViewModel().getAccessTokenFromSharedPreferences();
                new HttpResultTask<>().setAffectsProgress(false)
                        .setContext(this)
                        .setResultJsonType(BasicUserDTO.class)
                        .setUrl("api/" + loginInfo.Provider + "Account/Login")
                        .setHasAuthorization(true)
                        .execute();
                // Logout is called right after execute, and nothing here waits on or reads the
                // request's result.
                MainViewModel.getInstance().getLoginViewModel().Logout(null);
            }
        });

        // The base class caches the title, scroll and content views and starts the slide-in
        // animation, then returns the same view.
        return super.initView(view);
    }
}
