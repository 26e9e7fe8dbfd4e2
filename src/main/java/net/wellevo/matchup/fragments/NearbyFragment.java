/*
 * A FilterFragment that animates and uses the shared nearby filter view model.
 */
package net.wellevo.matchup.fragments;

import net.wellevo.matchup.viewmodels.MainViewModel;

public class NearbyFragment extends FilterFragment {

    public NearbyFragment() {
        super();
        mAnimate = true;
        setFilter(MainViewModel.getInstance().getnearbyFilterViewModel());
    }
}
