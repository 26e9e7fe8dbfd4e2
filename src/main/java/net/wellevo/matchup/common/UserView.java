/*
 * Extends the slim view with extra bindings. It pads the thumbnail when the view shows the
 * signed-in account, shows an online icon, and shows an awaiting-approval marker for the account.
 * It also makes the thumbnail a drag source. `UpdateAllProperties` pushes the online and approval
 * properties and then lets the base push the thumbnail.
 */
package net.wellevo.matchup.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import net.wellevo.matchup.R;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.helpers.MarginAnimator;
import net.wellevo.matchup.viewmodels.AccountViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class UserView extends UserSlimView {
    public UserView(Context context, int layout) {
        super(context, layout);
    }

    @Override
    protected void UpdateAllProperties() {
        UpdateProperty("lastOnline");
        UpdateProperty("isWaitingForApproval");
        super.UpdateAllProperties();
    }

    @Override
    public void Bind() {
        // The base registers the thumbnail image binding; the binding below adds padding for the
        // same property.
        super.Bind();


        BindProperty(R.id.userimageview, "thumbnail", new  BindingEventListener() {
            @Override
            public void UpdateView(View view, Object o) {
                // Compared by identity with the account's view model, so only the signed-in user's
                // own view gets the 3 dp padding.
                if (getViewModel() == MainViewModel.getInstance().getAccountViewModel()) {
                    int padding = MarginAnimator.dipsToPixels(3);
                    view.setPadding(padding, padding, padding, padding);
                } else {
                    // Any other user gets zero padding, which undoes padding left from an earlier
                    // binding.
                    view.setPadding(0, 0, 0, 0);
                }
            }
        });

        BindProperty(R.id.onlineImageView, "lastOnline", new  BindingEventListener() {
            @Override
            public void UpdateView(View view, Object o) {

                UserWithOnlineOptionView.UpdateLastOnlineImageView((ImageView)view, getViewModel());


            }
        });

        BindProperty(R.id.userWaitingForApprovalImageView, "isWaitingForApproval", new  BindingEventListener() {
            @Override
            public void UpdateView(View view, Object o) {
                // Only an `AccountViewModel` can show the marker; any other user view model hides
                // it.
                if (getViewModel() instanceof AccountViewModel && ((AccountViewModel) getViewModel()).isWaitingForApproval()) {
                    view.setVisibility(VISIBLE);
                } else {
                    view.setVisibility(GONE);
                }
            }
        });
    }

    @Override
    public void setView(View view) {
        // Runs after the base has set the view, so the image view can be found within it.
        super.setView(view);
        DragDropHelper.Initialize(view, (ImageView) view.findViewById(R.id.userimageview), new Func<UserViewModel>() {
            @Override
            public UserViewModel get() {
                // Read at drag time, so the drag uses whatever view model is bound then.
                return getViewModel();
            }
        }, new Action<UserViewModel>() {
            @Override
            public void perform(UserViewModel viewModel) {


                // Dropping the signed-in account does nothing here; any other user switches to its
                // images view model.
                if (viewModel != MainViewModel.getInstance().getAccountViewModel()) {
                    viewModel.setActiveViewModel(viewModel.getImagesViewModel(), false);
                }
            }
        });
    }
}
