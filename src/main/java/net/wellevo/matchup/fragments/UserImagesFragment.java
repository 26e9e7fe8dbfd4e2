/*
 * Shows a grid of one user's images, with item size set through GridViewHelper on creation and
 * again on configuration changes. When the resolved user is the account itself, an
 * AccountImageAdapter is used, and tapping an image opens that user's single-image view at the
 * tapped picture. Any other user gets a plain UserImageAdapter, and no item click handler is set
 * for it.
 */
package net.wellevo.matchup.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import net.wellevo.matchup.activities.adapters.AccountImageAdapter;
import net.wellevo.matchup.activities.adapters.UserImageAdapter;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.UserImageView;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.helpers.GridViewHelper;
import net.wellevo.matchup.viewmodels.AccountViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class UserImagesFragment extends UserFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_userimages, container, false);
        final PullToRefreshGridView gridview = (PullToRefreshGridView)view.findViewById(R.id.userImagesGridView);
        // The same 150 argument is used again in onConfigurationChanged, so both paths size the
        // items alike.
        GridViewHelper.adaptItemSize(gridview, 150);
        gridview.getRefreshableView().setLoadingView(view.findViewById(R.id.userImagesGridView_loading_view));

        final UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
        final AccountViewModel accountViewModel = MainViewModel.getInstance().getAccountViewModel();
        final UserImageAdapter adapter;
        // Reference comparison. It is true only when the resolver returns the very account view
        // model object.
        if (userViewModel == accountViewModel) {
            adapter = new AccountImageAdapter(getActivity(), gridview, userViewModel.getImagesViewModel());
            adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Switches the active view to the single-image model, fills it with the
                    // current image results, and then selects the tapped image by id. The item
                    // view is cast to UserImageView, so the adapter must produce views of that
                    // type.
                    userViewModel.setActiveViewModel(userViewModel.getSingleImageViewModel(), true);
                    userViewModel.getSingleImageViewModel().setImages(userViewModel.getImagesViewModel().getResults());
                    userViewModel.getSingleImageViewModel().setSelectedImage(((UserImageView)view).getViewModel().getImageId());
                }
            });
        }
        else {
            adapter = new UserImageAdapter(getActivity(), gridview, userViewModel.getImagesViewModel(), false);
        }
        gridview.setAdapter(adapter);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // With no view there is no grid to resize, so nothing is done.
        View view = getView();
        if (view != null) {
            final PullToRefreshGridView gridview = (PullToRefreshGridView)view.findViewById(R.id.userImagesGridView);
            GridViewHelper.adaptItemSize(gridview, 150);
            super.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
