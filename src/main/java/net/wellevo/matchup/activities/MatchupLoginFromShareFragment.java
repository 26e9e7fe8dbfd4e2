/*
 * Shows a full-screen dialog saying that the user named by the "userId" argument invited the
 * current user, and fills in that user's nickname and thumbnail as they become available.
 * onCreateView resolves the user's view model, subscribes to its property changes and starts its
 * basic-info task. onViewCreated paints any data that is already present, and propertyChange
 * repaints when "nickname" or "thumbnail" changes. The OK button records two analytics events and
 * then dismisses the dialog.
 */
package net.wellevo.matchup.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.UserBasicView;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.fragments.DialogFragmentBase;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class MatchupLoginFromShareFragment extends DialogFragmentBase implements PropertyChangeListener
{
    private UserViewModel userViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        AnalyticsAgent.getInstance().sendEvent("Login From Share Started");

        View rootView = inflater.inflate(R.layout.activity_login_from_share, container, false);
        // The fragment must be created with an arguments bundle that holds "userId". The view
        // model resolved here feeds both the texts and the thumbnail.
        String userId = getArguments().getString("userId");
        userViewModel = UserViewModelResolver.getInstance().getUserViewModel(userId);
        // The listener is added before the task is started, so change events the task raises reach
        // propertyChange.
        userViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, userViewModel));
        userViewModel.getInitBasicTask().execute();

        rootView.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AnalyticsAgent.getInstance().sendEvent("LoginFromShareFragment: Next");
                AnalyticsAgent.getInstance().sendEvent("Login From Share Completed");
                // Dismissal is posted to the current thread's looper instead of running inside the
                // click callback. dismissAllowingStateLoss still goes through if the fragment
                // state has already been saved.
                new Handler().post(new Runnable()
                                   {
                                       public void run()
                                       {
                                           dismissAllowingStateLoss();
                                       }
                                   }
                );
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Either value may already be loaded before the view exists. Change events that arrived
        // earlier were skipped because getView() was null, so both are painted here.
        updateTexts();
        updateImages();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Both names are checked independently, and any other property name is ignored.
        if (event.getPropertyName().equals("nickname"))
        {
            updateTexts();
        }
        if (event.getPropertyName().equals("thumbnail"))
        {
            updateImages();
        }
    }

    private void updateImages()
    {
        if (userViewModel.getThumbnail() != null && getView() != null)
        {
            // getView() is null before the view exists or after it is destroyed, so a late change
            // event is skipped.
            ImageView imageView = (ImageView) getView().findViewById(R.id.thumbnail);
            UserBasicView.UpdateThumbnail(imageView, userViewModel.getUserId(), userViewModel.getThumbnail(), true);
        }
    }

    private void updateTexts()
    {
        if (userViewModel.getNickname() != null && getView() != null)
        {
            // The nickname is user-supplied, so it is escaped before being placed into HTML
            String nickname = TextUtils.htmlEncode(userViewModel.getNickname());
            TextView textView = (TextView) getView().findViewById(R.id.referrer_text);
            textView.setText(Html.fromHtml("<b>" + nickname + "</b> wants you to </br>meet a guy on Matchup."));

            TextView descriptionView = (TextView) getView().findViewById(R.id.description_text);
            descriptionView.setText(Html.fromHtml("Join <b>" + nickname + "</b> and meet sexy guys."));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog result = super.onCreateDialog(savedInstanceState);
        // The animation style is set on the window's attributes before the dialog is shown.
        result.getWindow().getAttributes().windowAnimations = R.style.UserDialogAnimation;
        return result;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, and then the layout is
        // left unchanged.
        if (getDialog() != null)
        {
            // This runs in onStart, once the dialog window exists, so the full-screen size
            // replaces the default dialog size.
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT );

        }
    }
}
