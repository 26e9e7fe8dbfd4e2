/*
 * Disabled header view showing the drag-drop user's nickname, online state, distance, photo and
 * follower counts and description. The constructor fills whatever the user view model already has,
 * and when the full user data is not yet loaded it requests a refresh and listens for property
 * changes to fill in the rest later. Each update method resolves the user view model again from
 * the handler's user id instead of keeping a reference.
 */
package net.wellevo.matchup.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.UserWithOnlineOptionView;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.helpers.date.TimeUnit;
import net.wellevo.matchup.helpers.date.Timespan;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class TitleDropView extends DropViewBase implements PropertyChangeListener {
    public TitleDropView(Context context, AbsoluteLayout.LayoutParams defaultParams) {
        super(context);

        LayoutInflater inflater;
        View v;

        inflater = LayoutInflater.from(context);
        v = inflater.inflate(R.layout.dropview_title, null);
        UserViewModel userVM = UserViewModelResolver.getInstance().getUserViewModel(DragDropViewHandler.getInstance().getUserId());
        // With no user view model the layout is never added and the view stays empty.
        if(userVM != null) {
            addView(v, defaultParams);
            UpdateUserTitle();

            // When full initialization is pending, the data is refreshed if older than five
            // minutes and changes are observed; the online row is filled now only if basic data is
            // ready, and the description waits for a property change.
            if(!userVM.getInitUserTask().getTaskState().getIsInitialized()) {
                userVM.RefreshWithThreshold(new Timespan(TimeUnit.Minutes, 5));
                userVM.addPropertyChangeListener(new WeakPropertyChangeListener(this, userVM));
                if (userVM.getInitBasicTask().getTaskState().getIsInitialized()) {
                    UpdateOnlineTitle();
                }
            }else{
                UpdateOnlineTitle();
                UpdateDescriptionTitle();
            }
            // Disabled after setup; this applies only when the layout was added.
            setEnabled(false);
        }
    }

    public TitleDropView(Context context) {
        super(context);
    }

    public TitleDropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleDropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void UpdateUserTitle(){
        UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(DragDropViewHandler.getInstance().getUserId());
        if (userViewModel != null) {
            TextView userNameText = ((TextView) findViewById(R.id.usernameText));
            // Guards against the layout not being present.
            if(userNameText != null)
            userNameText.setText(userViewModel.getNickNameText());
        }
    }

    private void UpdateOnlineTitle(){
        UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(DragDropViewHandler.getInstance().getUserId());
        if (userViewModel != null) {
            // The distance text, its icon and the pipe separator are shown only for non-empty
            // distance text; they are not hidden again here if it later becomes empty.
            if(!userViewModel.getDistanceText().isEmpty()) {
                ((TextView) findViewById(R.id.gpsText)).setText(userViewModel.getDistanceText());
                ((View) findViewById(R.id.gpsImage)).setVisibility(View.VISIBLE);
                ((View) findViewById(R.id.pipeText)).setVisibility(View.VISIBLE);
                ((View) findViewById(R.id.gpsText)).setVisibility(View.VISIBLE);
            }
            ((TextView) findViewById(R.id.onlineText)).setText(userViewModel.getOnlineText());
            UserWithOnlineOptionView.UpdateLastOnlineImageView((ImageView) findViewById(R.id.onlineImage), userViewModel);
            ActivityBase context = ContextProvider.getActivityContext();
            // The location icon uses the online variant when the online text matches the localized
            // online, available or typing string, and the offline variant otherwise.
            if(userViewModel.getOnlineText().equals(context.getString(R.string.online)) ||
                    userViewModel.getOnlineText().equals(context.getString(R.string.available)) ||
                    userViewModel.getOnlineText().equals(context.getString(R.string.typing)))

                ((ImageView)findViewById(R.id.gpsImage)).setImageResource(R.drawable.matchup_profile_location);
            else
                ((ImageView)findViewById(R.id.gpsImage)).setImageResource(R.drawable.matchup_profile_location_offline);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Online or distance changes refresh the name and online rows; an empty property name
        // refreshes those and the description as well.
        if (propertyChangeEvent.getPropertyName().equals("lastOnline") ||
                propertyChangeEvent.getPropertyName().equals("distance") ||
                propertyChangeEvent.getPropertyName().equals("")){
            UpdateUserTitle();
            UpdateOnlineTitle();
        }
        if(propertyChangeEvent.getPropertyName().equals("")){
           UpdateDescriptionTitle();
        }
 }

    private void UpdateDescriptionTitle(){
        UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(DragDropViewHandler.getInstance().getUserId());
        if (userViewModel != null) {
            // The photo count line is left unchanged when the count is null; followers and
            // description are always written.
            if(userViewModel.getAmountOfPublicImages() != null)
            ((TextView) findViewById(R.id.photosText)).setText(userViewModel.getAmountOfPublicImages() + " " + getResources().getString(R.string.photos));
            ((TextView) findViewById(R.id.followersText)).setText(String.valueOf(userViewModel.getAmountOfFollowers()) + " " + getResources().getString(R.string.favorites));
            ((TextView) findViewById(R.id.descriptionText)).setText(userViewModel.getDescription());
        }
    }
}
