/*
 * An intro slide that counts down to two hours after the first image upload time kept in shared
 * preferences. The layout id goes into the arguments bundle, and the base slide builds the view.
 * Once that moment has passed, the countdown is hidden instead of started.
 */
package net.wellevo.matchup.common.video.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.iwgang.countdownview.CountdownView;

import java.util.Date;

import net.wellevo.matchup.common.video.R;
import net.wellevo.matchup.services.ServiceProvider;

public class ImageApprovalSlide extends IntroSlide {

    public static IntroSlide newInstance(int layoutResId) {
        ImageApprovalSlide sampleSlide = new ImageApprovalSlide();

        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        CountdownView mCvCountdownView = (CountdownView)view.findViewById(R.id.countDownTimeView);
        // The offset is 120 minutes in milliseconds: 60 * 1000 * 120 = 7,200,000. An upload at
        // time T therefore ends the countdown at T plus two hours.
        long target = ServiceProvider.getInstance().getSharedPreferencesService().getFirstUploadedImageTime() + (60 * 1000 * 120);

        long diff = target - (new Date()).getTime();
        // diff is zero or negative once the deadline has passed, and a timer is never started with
        // a non-positive duration.
        if (diff > 0) {
            mCvCountdownView.start(diff);
        } else {
            mCvCountdownView.setVisibility(View.GONE);
        }

        return view;
    }
}
