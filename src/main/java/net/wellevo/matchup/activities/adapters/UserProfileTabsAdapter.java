/*
 * Pages a user's profile into three tabs. Each tab's fragment comes from a mapper chosen in the
 * constructor, which receives the user id and the tab position. Pages that implement IDisposable
 * are disposed when the pager destroys them.
 */
package net.wellevo.matchup.activities.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import net.wellevo.matchup.activities.helpers.AccountProfileViewPagerMapper;
import net.wellevo.matchup.activities.helpers.IUserViewPagerMapper;
import net.wellevo.matchup.activities.helpers.UserProfileViewPagerMapper;
import net.wellevo.matchup.interfaces.IDisposable;
import net.wellevo.matchup.services.ServiceProvider;

public class UserProfileTabsAdapter extends FragmentStatePagerAdapter {

    /**
     * The profile mapper is the default, replaced for the own account below.
     */
    private IUserViewPagerMapper _mapper = null;
    /**
     * The tab count is always 3, whatever the mapper.
     */
    private int mCount = 3;
    /**
     * Holds the user id that is handed to the mapper.
     */
    private String userViewModel;

    public UserProfileTabsAdapter(String userId, FragmentManager fm) {
        super(fm);
        this.userViewModel = userId;

        _mapper = new UserProfileViewPagerMapper();

        // The account mapper is used when the id is the signed-in user's id or the literal
        // "NON_REGISTERED". A null id keeps the profile mapper.
        if (userId != null && (userId.equals(ServiceProvider.getInstance().getUserId()) || userId.equals("NON_REGISTERED")))
            _mapper = new AccountProfileViewPagerMapper();
    }

    public Parcelable saveState() {
        // Returning null puts no page state into the saved state.
        return null;
    }

    public Fragment getItem(int position) {
        return _mapper.getItem(userViewModel, position);
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dispose runs before the base removes the page. Any exception from either step is logged
        // and swallowed, so tearing down a tab cannot crash the pager.
        try {
            if (object instanceof IDisposable)
                ((IDisposable) object).dispose();

            super.destroyItem(container, position, object);

        } catch (Exception ex) {
            Log.e(UserProfileTabsAdapter.class.getSimpleName(), ex.toString());
        }
    }

    public int getCount() {
        return mCount;
    }
}
