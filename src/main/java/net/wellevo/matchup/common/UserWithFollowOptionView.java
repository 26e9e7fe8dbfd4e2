/*
 * Basic user view that also shows whether the signed-in user follows this user. `Init` queues the
 * follow check after the basic initialization. `UpdateAllProperties` pushes `isFollowing`, and its
 * binding updates the follow icon inside `followingLayout`.
 */
package net.wellevo.matchup.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import net.wellevo.matchup.R;
import net.wellevo.matchup.commands.FollowCommandHandler;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class UserWithFollowOptionView extends UserBasicView {

    public UserWithFollowOptionView(Context context, int layout) {
        super(context, layout, true);

        setEnabled(false);
        setOnClickListener(null);

    }


    @Override
    protected void Init() {
        super.Init();
        // The follow check runs alongside the basic-init task, so `isFollowing` can change after
        // the first bind.
        initTasks.add( FollowCommandHandler.Check(getViewModel()));

    }

    @Override
    protected void UpdateAllProperties() {
        UpdateProperty("isFollowing");
        super.UpdateAllProperties();
    }

    @Override
    public void Bind() {
        super.Bind();

        BindProperty(R.id.followingLayout, "isFollowing", new  BindingEventListener() {
            @Override
            public void UpdateView(View view, Object o) {
                ImageView followingButton = (ImageView) view.findViewById(R.id.followingImage);
                // Compares user ids, so the follow button is hidden for the account's own entry.
                if(getViewModel().getUserId().equals(MainViewModel.getInstance().getAccountViewModel().getUserId())) {
                    // no follow button for the own account
                    followingButton.setVisibility(INVISIBLE);
                } else {
                    followingButton.setVisibility(VISIBLE);
                    // Followed users get the filled drawable; others get the light one.
                    followingButton.setImageDrawable(getResources().getDrawable(getViewModel().getIsFollowing() ? R.drawable.matchup_followers_interaction : R.drawable.matchup_followers_interaction_light));

                }
            }
        });
    }


}
