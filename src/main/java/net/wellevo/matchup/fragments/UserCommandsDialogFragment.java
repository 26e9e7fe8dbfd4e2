/*
 * Shows a small popup next to the user-commands button with share, block or unblock, follow or
 * unfollow, and report for the user named by the stored key. Each button hands that key, or the
 * UserViewModel resolved from it, to a command handler and then dismisses the popup. The follow
 * button is built only once the user's following state is known. That happens either at once, or
 * when an isFollowing change reaches propertyChange after a check is started.
 */
package net.wellevo.matchup.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.BlockCommandHandler;
import net.wellevo.matchup.commands.FollowCommandHandler;
import net.wellevo.matchup.commands.ShareCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.utils.ReportUtils;
import net.wellevo.matchup.viewmodels.SingleImageViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

/**
 * Popup menu of share, block, follow and report commands for one user, keyed by the string set
 * through setUserViewModel. The key is kept in the saved state, so it survives when the fragment
 * is recreated.
 */
public class UserCommandsDialogFragment extends DialogFragmentBase implements PropertyChangeListener {

    /**
     * Key of the user the commands act on. It must be set before the view is created, because
     * InitCommands reads it straight away.
     */
    private String _userViewModel;
    /**
     * Returns this, so the call can be chained when the dialog is built.
     */
    public UserCommandsDialogFragment setUserViewModel(String userViewModel) {
        _userViewModel = userViewModel;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state. A fresh one keeps the key given to
        // setUserViewModel.
        if (savedInstanceState != null)
            _userViewModel = savedInstanceState.getString("userViewModel");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same "userViewModel" key that onCreate reads back.
        outState.putString("userViewModel", _userViewModel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base result is discarded. The inflated content layout becomes the dialog's view.
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_usercommandscontent, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here and not in onCreateView because InitCommands finds its buttons through
        // getView(), which is set only after onCreateView returns.
        InitCommands();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fixes the window to the user_commands width and height, both in pixels.
        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.user_commands_width), getResources().getDimensionPixelSize(R.dimen.user_commands_height));

        WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
        // With left and top gravity, the x and y set below are offsets from the top-left corner of
        // the screen.
        wmlp.gravity = Gravity.LEFT | Gravity.TOP;
        final int[] xy = new int[2];
        // The anchor is looked up in the host activity's window. If it is missing, the dialog
        // keeps its default position but still has the size set above.
        View v = getActivity().getWindow().getDecorView().findViewById(R.id.userCommandsButton);
        if (v != null) {
            v.getLocationOnScreen(xy);
            // Puts the popup's right edge at the button's left edge and raises it by the button's
            // height. For example, a button at (900, 200) that is 48 pixels tall, with a width of
            // 300, puts the popup at x 600, y 152.
            wmlp.x = xy[0] - getResources().getDimensionPixelSize(R.dimen.user_commands_width);
            wmlp.y = xy[1] - v.getHeight();
            getDialog().getWindow().setAttributes(wmlp);
        }
    }

    protected void InitCommands() {
        final Button shareButton = (Button)getView().findViewById(R.id.usercommand_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share is called with no second argument.
                ShareCommandHandler.Share(_userViewModel, null);
                (UserCommandsDialogFragment.this).dismissAllowingStateLoss();
            }
        });

        final Button blockButton = (Button)getView().findViewById(R.id.usercommand_block);
        // The label comes from the block service at setup time, with a space placed before the
        // text.
        blockButton.setText(ServiceProvider.getInstance().getBlockService().Contains(_userViewModel) ? " " + getString(R.string.unblock) : " " + getString(R.string.block));
        blockButton.setCompoundDrawablesWithIntrinsicBounds(ServiceProvider.getInstance().getBlockService().Contains(_userViewModel) ? getResources().getDrawable(R.drawable.matchup_block) : getResources().getDrawable(R.drawable.matchup_unblock), null, null, null);
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The block service is checked again at click time, so the toggle acts on the
                // current state even if it changed after setup.
                if (ServiceProvider.getInstance().getBlockService().Contains(_userViewModel)) {
                    BlockCommandHandler.Unblock(_userViewModel);
                } else {
                    BlockCommandHandler.Block(_userViewModel);
                }
                (UserCommandsDialogFragment.this).dismissAllowingStateLoss();
            }
        });

        // Following state may still be unknown. Until InitFollowing runs, the follow button keeps
        // its layout text and has no click listener.
        final UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(_userViewModel);
        if (userViewModel.getIsFollowingInitialized()) {
            InitFollowing();
        } else {
            // The listener is registered before the check starts, so an isFollowing change raised
            // by the check reaches propertyChange.
            userViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, userViewModel));
            FollowCommandHandler.Check(userViewModel);
        }

        getView().findViewById(R.id.usercommand_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (UserCommandsDialogFragment.this).dismissAllowingStateLoss();
                // The popup is already dismissed at this point. The user is resolved again from
                // the key, and the report gets the image selected in the user's single-image view,
                // or null when there is none.
                UserViewModel userVM = UserViewModelResolver.getInstance().getUserViewModel(_userViewModel);
                SingleImageViewModel singleImageViewModel = userVM.getSingleImageViewModel();
                String s = singleImageViewModel == null ? null : singleImageViewModel.getSelectedImage();
                ReportUtils.showReportDialog(_userViewModel, s, null);
            }
        });
    }

    /**
     * Builds the follow button from the resolved user's isFollowing flag. It is called directly
     * when the flag is ready, or later from propertyChange, and each call replaces the click
     * listener.
     */
    private void InitFollowing() {
        final Button followButton = (Button)getView().findViewById(R.id.usercommand_follow);
        final UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(_userViewModel);
        followButton.setText(userViewModel.getIsFollowing() ? " " + getString(R.string.unfollow) : " " + getString(R.string.follow));
        followButton.setCompoundDrawablesWithIntrinsicBounds(userViewModel.getIsFollowing() ? getResources().getDrawable(R.drawable.matchup_followers_interaction) : getResources().getDrawable(R.drawable.matchup_followers_interaction_light), null, null, null);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at click time, so the choice between follow and unfollow
                // reflects any change made since setup.
                if (userViewModel.getIsFollowing()) {
                    FollowCommandHandler.Unfollow(userViewModel);
                } else {
                    FollowCommandHandler.Follow(userViewModel);
                }
                (UserCommandsDialogFragment.this).dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Ignores other properties, and events that arrive after the view is gone, because
        // InitFollowing needs getView().
        if (propertyChangeEvent.getPropertyName().equals("isFollowing") && getView() != null) {
            InitFollowing();
        }
    }
}
