/*
 * Bottom popup handler for a results view model that offers a refresh button. Its condition
 * accepts only changes of the property named "continuationToken", and its extra check is true only
 * when the result list is empty. Tapping the refresh image asks the view model to refresh and
 * spins the refresh icon.
 */
package net.wellevo.matchup.fragments;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import java.beans.PropertyChangeEvent;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

public class RefreshBottomPopupHandler extends BottomPopupHandler{

    @Override
    protected boolean evaluateExtraFunc() {
        // Casts the shared viewModel, so this handler needs a ResultsViewModelBase. It returns
        // true only when the model holds zero results.
        int feedResults = ((ResultsViewModelBase)this.viewModel).getResults().size();

        return feedResults == 0;
    }

    @Override
    protected boolean checkCondition(PropertyChangeEvent evt) {
        // Only change events for the property named "continuationToken" pass.
        return evt.getPropertyName().equals("continuationToken");
    }

    @Override
    protected void onInitialized(View root) {

        root.findViewById(R.id.layoutRefreshImageView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ResultsViewModelBase) viewModel).Refresh();

                // Two full turns (720°) every 1200 ms around the icon's centre, at constant speed,
                // restarting from 0° and repeating indefinitely. Fill-after keeps the last angle
                // if the animation is stopped.
                RotateAnimation mRotateAnimation = new RotateAnimation(0, 720,
                        Animation.RELATIVE_TO_SELF, (float)0.5,
                        Animation.RELATIVE_TO_SELF, (float)0.5);
                mRotateAnimation.setInterpolator(new LinearInterpolator());
                mRotateAnimation.setDuration(1200);
                mRotateAnimation.setRepeatCount(Animation.INFINITE);
                mRotateAnimation.setRepeatMode(Animation.RESTART);
                mRotateAnimation.setFillAfter( true );
                mRotateAnimation.setFillEnabled(true);

                root.findViewById(R.id.refreshImageView).startAnimation(mRotateAnimation);
            }
        });


    }
}
