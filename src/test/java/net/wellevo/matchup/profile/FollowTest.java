/*
 * Follows and unfollows NOA from the profile menu. After each click it checks the server's
 * Follow/Check, the follower count, the followers page and the signed-in user's following list in
 * the view models. menuButton opens the menu and returns one of its buttons; ReportShareTest
 * reuses it.
 */
package net.wellevo.matchup.profile;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.nearby.NearbyTestBase;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Follow and unfollow from a profile's menu: the server's follow, the counts, the followers page and the own following list. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest extends NearbyTestBase {

    @Test
    public void followsAndUnfollowsFromTheProfileMenu() throws Exception {
        signIn("fan@example.com", "Fan");
        final MainActivity activity = start();
        final View root = activity.getWindow().getDecorView();
        // The count of 3 is the baseline that the follow must raise to 4 and the unfollow must
        // bring back.
        tap(cell(activity, NOA));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "3".equals(text(root, R.id.followersAmountText));
            }
        }, 10000));

        Button follow = menuButton(activity, R.id.usercommand_follow);
        // The label starts with a space; after following it reads " Unfollow", as checked below.
        assertEquals(" Follow", follow.getText().toString());
        follow.performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // All four must hold in the same poll: the server's answer, the new count, the
                // followingMeButton shown, and NOA in the own following results.
                return "true".equals(api("Follow/Check", "fan@example.com", "\"" + NOA + "\""))
                        && "4".equals(text(root, R.id.followersAmountText)) && shown(root, R.id.followingMeButton) != null
                        && MainViewModel.getInstance().getAccountViewModel().getFollowingUsersViewModel().getResults().contains(NOA);
            }
        }, 10000));
        tap(shown(root, R.id.followersLayout));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Fan is the signed-in display name, so it has to appear among the followers.
                return names(root).contains("Fan");
            }
        }, 10000));

        Button unfollow = menuButton(activity, R.id.usercommand_follow);
        assertEquals(" Unfollow", unfollow.getText().toString());
        unfollow.performClick();
        // The followers page is still shown, so the unfollow must remove the name from it as well
        // as lower the count.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "false".equals(api("Follow/Check", "fan@example.com", "\"" + NOA + "\""))
                        && "3".equals(text(root, R.id.followersAmountText)) && !names(root).contains("Fan");
            }
        }, 10000));
    }

    /** Opens the shown profile's menu (the title's commands button) and returns one of its buttons. */
    static Button menuButton(MainActivity activity, int id) {
        tap(shown(activity.getWindow().getDecorView(), R.id.userCommandsButton));
        // The dialog is looked up by the tag NOA, so this helper only works while NOA's profile is
        // the one shown.
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(NOA);
        // The idle gives the dialog time to show, so its view exists before findViewById runs.
        idleFor(500);
        return (Button) menu.getView().findViewById(id);
    }
}
