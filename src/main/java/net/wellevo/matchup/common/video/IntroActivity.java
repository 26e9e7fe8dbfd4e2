/*
 * Builds the first-run slide sequence and sends the user on to the main screen. init uses stored
 * preferences to decide whether an upload or approval slide follows the opening slide, and records
 * that choice in hasUploadImageSlide. onPageSelected relies on that flag to find the slides where
 * forward swiping is locked. The View-taking handlers leave the intro through loadMainActivity,
 * and only onAgreeToTerms stores that the intro was finished.
 */
package net.wellevo.matchup.common.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroViewPager;

import net.wellevo.matchup.activities.helpers.UploadImageHandler;
import net.wellevo.matchup.common.video.intro.ImageApprovalSlide;
import net.wellevo.matchup.common.video.intro.IntroSlide;
import net.wellevo.matchup.common.video.intro.TermsOfServiceSlide;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.SharedPreferencesService;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class IntroActivity extends AppIntro2 implements ViewPager.OnPageChangeListener {

    private IntroSlide mTermsOfServicesFragment;
    private boolean hasUploadImageSlide;

    @Override
    public void init(Bundle savedInstanceState) {

        // add default slide
        this.addSlide(IntroSlide.newInstance(R.layout.intro_slide0));

        SharedPreferencesService sharedPreferencesService = ServiceProvider.getInstance().getSharedPreferencesService();

        if (!sharedPreferencesService.getHasApprovedThumbnail()) {
            // A first-upload time of 0 is treated as no image uploaded yet, so the upload slide is
            // shown; any other value shows the approval slide.
            if (sharedPreferencesService.getFirstUploadedImageTime() == 0) {
                this.addSlide(IntroSlide.newInstance(R.layout.intro_slide0_condition_upload_image));
            } else {
                this.addSlide(ImageApprovalSlide.newInstance(R.layout.intro_slide0_condition_approve_image));
            }
            hasUploadImageSlide = true;
        } else {
            // Reached only when the thumbnail is already approved, in which case no condition
            // slide is added and the flag stays false.
            MainViewModel.getInstance().getPreferencesViewModel().setHasVideoMark(false);
        }

        // add first slide
        this.addSlide(IntroSlide.newInstance(R.layout.intro_slide1));

        // add second slide
        this.addSlide(IntroSlide.newInstance(R.layout.intro_slide2));

        // generate Third Slide (terms of service)
        this.mTermsOfServicesFragment = TermsOfServiceSlide.newInstance(R.layout.intro_slide3);
        this.addSlide(this.mTermsOfServicesFragment);

        AppIntroViewPager pager = this.getPager();
        pager.addOnPageChangeListener(this);
    }

    private void loadMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Together with the finish() below, this removes the intro so that Back from the main
        // screen does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDonePressed() {
        loadMainActivity();
    }

    public void getStarted(View v) {
        loadMainActivity();
    }

    public void toggleNextPageSwipeLock(View v) {

        AppIntroViewPager pager = this.getPager();
        // The enabled state is passed as the lock value, so the call flips it: true (swiping
        // allowed) locks forward swiping, and false unlocks it.
        boolean pagingState = pager.isNextPagingEnabled();
        setNextPageSwipeLock(pagingState);
    }

    public void onAgreeToTerms(View v) {
        ServiceProvider.getInstance().getSharedPreferencesService().setIntroFinished(true);
        loadMainActivity();
    }

    @Override
    public void onPageSelected(int position) {

        // Position 1 is the upload or approval slide only when init added that slide.
        if (hasUploadImageSlide && position == 1) {
            this.setNextPageSwipeLock(true);
        }

        // Index of the terms slide: without a condition slide, slides 0 to 3 are opening, first,
        // second and terms; with one, the terms slide shifts to 4.
        int listSlideIndex = 3;
        if (hasUploadImageSlide) {
            listSlideIndex++;
        }
        if (position == listSlideIndex) {
            this.setNextPageSwipeLock(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void onUploadImageClick(View view) {
        UploadImageHandler.UploadImage(true);

        finish();
    }
}
