/*
 * Contract for mapping between view models, lookup ids and ViewPager pages: finding a page index,
 * building a position's fragment, reacting to page changes and selecting a page.
 */
package net.wellevo.matchup.activities.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import net.wellevo.matchup.viewmodels.ViewModelBase;

public interface IUserViewPagerMapper {
    public int GetIndex(ViewModelBase viewModelBase);
    public Fragment getItem(String lookupId, int position);
    public void HandlePageChanged(String lookupId, int position);
    public void SetCurrentItem(ViewPager viewPager, String lookupId, ViewModelBase viewModelBase);

}
