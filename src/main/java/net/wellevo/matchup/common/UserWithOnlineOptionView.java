/*
 * Basic user view that adds a text line showing how long ago the user was online, used when no
 * status icon applies. The static icon rule is shared with `UserBasicView` and `UserView`. It maps
 * the view model's online text to an icon by comparing it with localized strings.
 */
package net.wellevo.matchup.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.wellevo.matchup.R;
import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.helpers.DateTimeHelper;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class UserWithOnlineOptionView extends UserBasicView {

    public UserWithOnlineOptionView(Context context,  int layout) {
        super(context, layout, true);
        setEnabled(false);
        setOnClickListener(null);


    }



    public static void UpdateLastOnlineImageView(ImageView onlineImageView, UserViewModel viewModel) {

        // `text` must not be null, since `equals` is called on it.
        String text = viewModel.getOnlineText();

        ActivityBase activityContext = ContextProvider.getActivityContext();

        // Typing counts as online and gets the same icon.
        if( text.equals(activityContext.getString(R.string.online)) ||  text.equals(activityContext.getString(R.string.typing))) {
            onlineImageView.setVisibility(VISIBLE);
            onlineImageView.setImageResource(R.drawable.matchup_online);

        } else if( text.equals(activityContext.getString(R.string.available))) {
            onlineImageView.setVisibility(VISIBLE);
            onlineImageView.setImageResource(R.drawable.matchup_availble);

        } else {
            // Any other text hides the icon completely.
            onlineImageView.setVisibility(GONE);

        }

    }

    @Override
    protected void UpdateAllProperties() {
        UpdateProperty("lastOnline");
        // `lastOnline` is pushed here and again by the base; each push refreshes both online
        // bindings.
        super.UpdateAllProperties();

    }

    @Override
    public void Bind() {
        super.Bind();

        BindProperty(R.id.onlineLayout, "lastOnline", new  BindingEventListener() {
            @Override
            public void UpdateView(View view, Object o) {

                ImageView onlineImageView = (ImageView) view.findViewById(R.id.onlineImage);
                TextView onlinetextview = (TextView) view.findViewById(R.id.onlineText);

                // Reads the icon's current visibility, so it relies on the icon binding having
                // already handled this change. A visible icon suppresses the text; otherwise the
                // text shows the time since `LastOnline`.
                if( onlineImageView.getVisibility() == VISIBLE) {
                    onlinetextview.setVisibility(GONE);
                } else {
                    onlinetextview.setVisibility(VISIBLE);
                    onlinetextview.setText(DateTimeHelper.getFollowingAmountOfTime(getViewModel().LastOnline));
                }



            }
        });
    }


}
