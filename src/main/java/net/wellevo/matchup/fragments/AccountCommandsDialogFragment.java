/*
 * Popup of commands for the signed-in account, built on the user-commands dialog and bound to the
 * account's user id. Two static helpers wire the "add photo" and "edit profile" buttons in a given
 * view. Each button first runs an optional onComplete action and then opens the photo chooser or
 * the profile editor. InitCommands passes dismissAllowingStateLoss as that action, so the popup
 * closes before the next screen opens. onStart sizes the window from dimension resources and
 * anchors it beside the user commands button.
 */
package net.wellevo.matchup.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import net.wellevo.matchup.activities.helpers.UploadImageHandler;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class AccountCommandsDialogFragment extends UserCommandsDialogFragment {

    public AccountCommandsDialogFragment() {
        // The account user id is read from the singleton when the fragment is constructed, not
        // when it is shown.
        setUserViewModel(MainViewModel.getInstance().getAccountViewModel().getUserId());
    }

    public static void InitEditProfileCommand(View v, final Action<Void> onComplete) {
        v.findViewById(R.id.accountcommand_editprofile)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // onComplete may be null, so callers can wire the button without any extra
                        // action.
                        if (onComplete != null) {
                            onComplete.perform(null);
                        }

                        new EditProfileFragment().show(ContextProvider.getActivityContext().getSupportFragmentManager(), EditProfileFragment.class.getCanonicalName());
                    }
                });
    }

    public static void InitAddPhotoCommand(View v, final Action<Void> onComplete) {
        v.findViewById(R.id.accountcommand_addphoto)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onComplete != null) {
                            onComplete.perform(null);
                        }

                        UploadImageHandler handler = new UploadImageHandler();
                        // The listener is set before ChooseImage is called, so the chosen image
                        // goes to AccountAddPhotoActionListener, which uploads it as a non-main
                        // photo.
                        handler.setOnImageChosenListener(new AccountAddPhotoActionListener());
                        handler.ChooseImage(true);

                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view that super returns is discarded; only the account layout inflated here is used.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_accountcommandscontent, container, false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.account_commands_width),
                getResources().getDimensionPixelSize(R.dimen.account_commands_height));


        WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
        // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner.
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        int[] xy = new int[2];

        View v = getActivity().getWindow().getDecorView().findViewById(R.id.userCommandsButton);

        // If the button is not in the activity's window, the dialog keeps its default position but
        // still gets the size set above.
        if (v != null) {

            v.getLocationOnScreen(xy);

            // Example: if the button's left edge is at x=900 and account_commands_width is 300px,
            // x becomes 600, so the dialog's right edge meets the button's left edge. y is the
            // button's top minus its height.
            wmlp.x = xy[0] - getResources().getDimensionPixelSize(R.dimen.account_commands_width);   //x position
            wmlp.y = xy[1] - v.getHeight();   //y position

            getDialog().getWindow().setAttributes(wmlp);
        }
    }

    @Override
    protected void InitCommands() {
        InitAddPhotoCommand(getView(), new Action<Void>() {

            @Override
            public void perform(Void aVoid) {
                // dismissAllowingStateLoss lets the dialog close even after the activity has saved
                // its state, where a plain dismiss could throw.
                dismissAllowingStateLoss();
            }
        });
        InitEditProfileCommand(getView(), new Action<Void>() {

            @Override
            public void perform(Void aVoid) {
                dismissAllowingStateLoss();
            }
        });
    }
}
