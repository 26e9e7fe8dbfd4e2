/*
 * Runs the video chat screen. onCreate copies the peer id, request id and abort flag from the
 * launching intent into the shared VideoViewModel, where a null peer id selects roulette mode. It
 * then sets up a full-screen portrait window, hands the view to the VideoComponent singleton, and
 * builds a pager of SessionFragments that only code can advance. Pause, resume and destroy are
 * forwarded to the view, the current fragment and VideoComponent, and onPause also arms an
 * application timer that can finish the screen. A circular-reveal menu drives mute toggles, camera
 * switching, feedback, sharing, reporting and blocking, while view-model property changes refresh
 * the peer's nickname and thumbnail.
 */
package net.wellevo.matchup.common.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import java.beans.PropertyChangeEvent;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.activities.MatchupApplication;
import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.BlockCommandHandler;
import net.wellevo.matchup.commands.ShareCommandHandler;
import net.wellevo.matchup.commands.VideoCommandHandler;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.common.video.services.VideoPubSubService;
import net.wellevo.matchup.common.video.views.ControllableViewPager;
import net.wellevo.matchup.common.video.views.SessionFragment;
import net.wellevo.matchup.data.VideoCallStatus;
import net.wellevo.matchup.data.VideoReportDTO;
import net.wellevo.matchup.data.VideoUserSettingsDTO;
import net.wellevo.matchup.helpers.CachedImageHelper;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.SharedPreferencesService;
import net.wellevo.matchup.utils.ReportUtils;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.VideoViewModel;

import org.webrtc.VideoRendererGui;

public class MainActivity extends ActivityBase {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * onPause hands this delay and mExitAction to the application's transition timer, and onResume
     * stops that timer again.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 6000;

    private VideoComponentView videoComponentView;
    private ControllableViewPager viewPager;
    /**
     * Last pager position seen by onPageScrolled. Starting at -1 means the first callback only
     * records its position and forwards nothing.
     */
    private int mLastPosition = -1;
    /**
     * Set by the adapter's setPrimaryItem, so it stays null until the pager picks its first page;
     * the lifecycle methods check it for that reason.
     */
    public SessionFragment mCurrentFragment;
    /**
     * Guards revealMenu and hideMenu so that each one animates only when the menu state actually
     * changes.
     */
    private boolean menuOpen = false;

    private View mVideoButtomLayout;
    private View theMenu;
    private View menu1,menu2,menu3,menu4, menu5, menu6;
    private View overlay;
    private View mUserLayout;
    private View mButton;

    /**
     * Read from the intent extra, defaulting to false. finish() sends an Aborted call only when
     * this is true.
     */
    private boolean abortIfNotConnected;

    /**
     * finish() is posted through runOnUi instead of being called directly, so it runs on the UI
     * thread whichever thread performs the action.
     */
    private Action mExitAction = new Action() {
        @Override
        public void perform(Object o) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    };

    /**
     * Schedules the package's launch intent to fire 100 ms from now through AlarmManager and then
     * kills the process, so the alarm starts the app again. A null context, package manager or
     * launch intent is logged and the method returns without exiting. Any exception is logged and
     * swallowed.
     */
    public static void doRestart(Context c) {

        try {
            if (c != null) {
                PackageManager pm = c.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(c.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 223344;
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent that used the
                        // same request code, so only this launch is scheduled.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
                        // RTC uses wall-clock time and does not wake a sleeping device. The alarm
                        // has to be set before exit, or nothing would relaunch the app.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    } else {
                        Log.e(TAG, "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Log.e(TAG, "Was not able to restart application, PM null");
                }
            } else {
                Log.e(TAG, "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Was not able to restart application");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String userId = getIntent().getStringExtra("userId");
        String requestId = getIntent().getStringExtra("requestId");

        abortIfNotConnected = getIntent().getBooleanExtra("abortIfNotConnected", false);

        // No peer id means a random roulette session; a given id means a private call to that
        // user.
        MainViewModel.getInstance().getVideoViewModel().setIsChatRoulette(userId == null);
        MainViewModel.getInstance().getVideoViewModel().setUserId(userId);
        MainViewModel.getInstance().getVideoViewModel().setRequestId(requestId);
        // Cleared for each new screen. finish() reads it to decide whether an unanswered private
        // call must be aborted.
        MainViewModel.getInstance().getVideoViewModel().setVideoCallSucceeded(false);
        // From here on getIntent() returns null, so the extras are read only in the lines above.
        setIntent(null);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Activity.NOTIFICATION_SERVICE);
        // Cancel the pending notification with id 2
        notificationManager.cancel(2);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // requestWindowFeature has to come before setContentView, which is why the content view is
        // set only after the window is configured.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags keep the screen on for the whole call and let the activity turn the display
        // on and appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.video_activity_main);

        videoComponentView = (VideoComponentView) findViewById(R.id.video_component);
        // The singleton receives this view before init, and the later lifecycle methods forward to
        // both of them.
        VideoComponent.getInstance().setView(videoComponentView);
        videoComponentView.init();
        // A count of Integer.MAX_VALUE makes the pager practically endless. getItem ignores
        // position and always returns a fresh SessionFragment, so each advance brings up a new,
        // empty session page.
        PagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                if (mCurrentFragment != object) {
                    if (mCurrentFragment != null) {
                        mCurrentFragment.onHidden();
                    }
                    mCurrentFragment = (SessionFragment) object;
                    mCurrentFragment.onVisible();
                }
                super.setPrimaryItem(container, position, object);
            }

            @Override
            public int getCount() {
                return Integer.MAX_VALUE;
            }

            @Override
            public Fragment getItem(final int position) {
                Fragment fragment = new SessionFragment();
                return fragment;
            }

        };

        viewPager = (ControllableViewPager)findViewById(R.id.pager);
        // With both swipe directions off, the page changes only through setCurrentItem in swipe().
        viewPager.setCanSwipeLeft(false);
        viewPager.setCanSwipeRight(false);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ControllableViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                if (mCurrentFragment != null) {
                    if (mLastPosition == position) {
                        mCurrentFragment.onPageScrolled(positionOffsetPixels);
                    } else {
                        mLastPosition = position;
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mUserLayout = findViewById(R.id.userLayout);
        theMenu = findViewById(R.id.the_menu);
        menu1 = findViewById(R.id.menu1);
        menu2 = findViewById(R.id.menu2);
        menu3 = findViewById(R.id.menu3);
        menu4 = findViewById(R.id.menu4);
        menu5 = findViewById(R.id.menu5);
        menu6 = findViewById(R.id.menu6);
        overlay = findViewById(R.id.overlay);
        mButton = findViewById(R.id.button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!menuOpen) {
                    revealMenu();
                } else {
                    hideMenu();
                }
            }
        });

        mVideoButtomLayout = findViewById(R.id.videoBottomLayout);

        // The bottom layout is made visible only in roulette mode; otherwise it keeps whatever
        // visibility the layout gives it.
        if (MainViewModel.getInstance().getVideoViewModel().isChatRoulette()) {
            mVideoButtomLayout.setVisibility(View.VISIBLE);
        }

        // Brings the mute icons and labels in line with the stored preferences before the user
        // opens the menu.
        initMicrophoneMenuIcon();
        initAudioMenuIcon();

        AnalyticsAgent.getInstance().setScreenName(MainViewModel.getInstance().getVideoViewModel().isChatRoulette() ? "VideoChat"  : "PrivateVideoChat");
    }

    /**
     * Expects menu4 to be a ViewGroup holding an ImageView at child 0 and a TextView at child 1,
     * and fills both from the stored microphone-muted flag. It runs at creation and again after
     * each toggle.
     */
    private void initMicrophoneMenuIcon() {
        ImageView image = (ImageView) ((ViewGroup)menu4).getChildAt(0);
        TextView text = (TextView) ((ViewGroup)menu4).getChildAt(1);

        if (ServiceProvider.getInstance().getSharedPreferencesService().getVideoMicrophoneMuted()) {
            image.setImageResource(R.drawable.menu_microphone_mute);
            text.setText(getString(R.string.microphone_off));
        } else {
            image.setImageResource(R.drawable.menu_microphone_not_mute);
            text.setText(getString(R.string.microphone_on));
        }
    }

    /**
     * Does the same for menu5, using the stored audio-muted flag.
     */
    private void initAudioMenuIcon() {
        ImageView image = (ImageView) ((ViewGroup)menu5).getChildAt(0);
        TextView text = (TextView) ((ViewGroup)menu5).getChildAt(1);

        if (ServiceProvider.getInstance().getSharedPreferencesService().getVideoAudioMuted()) {
            image.setImageResource(R.drawable.menu_audio_mute);
            text.setText(getString(R.string.sound_off));
        } else {
            image.setImageResource(R.drawable.menu_audio_not_mute);
            text.setText(getString(R.string.sound_on));
        }
    }

    @Override
    protected void onDestroy() {

        // VideoComponent is torn down before its view, and both before the base class.
        VideoComponent.getInstance().onDestroy();
        videoComponentView.onDestroy();
        super.onDestroy();
    }

    /**
     * Arms the application timer with mExitAction before pausing the view, the current fragment
     * and VideoComponent. If onResume runs first, the timer is stopped and the screen stays open.
     */
    @Override
    protected void onPause() {

        ((MatchupApplication)getApplication()).startActivityTransitionTimer(MAX_ACTIVITY_TRANSITION_TIME_MS, mExitAction);
        videoComponentView.onPause();
        if (mCurrentFragment != null) {
            mCurrentFragment.onPause();
        }

        VideoComponent.getInstance().onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        ((MatchupApplication)getApplication()).stopActivityTransitionTimer();
        videoComponentView.onResume();
        if (mCurrentFragment != null) {
            mCurrentFragment.onResume();
        }

        VideoComponent.getInstance().onResume();

        // Each resume registers a listener that wraps this activity and the video view model, so
        // propertyChange receives its events such as userId.
        MainViewModel.getInstance().getVideoViewModel().addPropertyChangeListener(new WeakPropertyChangeListener(this, MainViewModel.getInstance().getVideoViewModel()));
        super.onResume();
    }

    /**
     * Does nothing if no video settings are stored. With more than 2 strikes in roulette mode it
     * shows the countdown layout, and it starts the timer only for a positive Expiry. It then
     * lights the first min(strikes, 3) icons and dims the rest. For example, 1 strike lights child
     * 0 and dims children 1 and 2 to alpha 0.2, while 5 strikes lights all three and the dimming
     * loop never runs.
     */
    public void updateStrikes() {
        final VideoUserSettingsDTO videoSettings = ServiceProvider.getInstance().getSharedPreferencesService().getUserSettings().UserVideoSettings;

        if (videoSettings != null) {
            if (videoSettings.AmountOfStrikes > 2 && MainViewModel.getInstance().getVideoViewModel().isChatRoulette()) {
                findViewById(R.id.countDownLayout).setVisibility(View.VISIBLE);

                CountdownView countDownTimeView = (CountdownView) findViewById(R.id.countDownTimeView);
                if (videoSettings.Expiry > 0) {
                    countDownTimeView.setVisibility(View.VISIBLE);
                    countDownTimeView.start(videoSettings.Expiry);
                }
            } else {
                findViewById(R.id.countDownLayout).setVisibility(View.GONE);
            }

            ViewGroup strikesLayout = (ViewGroup) findViewById(R.id.strikesLayout);

            long minAmountOfStrikes = Math.min(videoSettings.AmountOfStrikes, 3);
            // This loop does not null-check children, so strikesLayout must contain at least three
            // ImageViews.
            for (int i = 0; i < minAmountOfStrikes; i++) {
                ImageView childAt = (ImageView) strikesLayout.getChildAt(i);
                childAt.setAlpha(1f);
                childAt.setImageResource(R.drawable.menu_report);
            }

            for (int i = (int) videoSettings.AmountOfStrikes; i < 3; i++) {
                ImageView childAt = (ImageView) strikesLayout.getChildAt(i);
                if (childAt != null) {
                    childAt.setAlpha(0.2f);
                    childAt.setImageResource(R.drawable.menu_report_off);
                }
            }
        }
    }

    /**
     * Swaps the strikes text in and hides the alert and next images; hideButtomStrikes below
     * reverses this.
     */
    public void showBottomStrikes() {
        findViewById(R.id.strikesTextLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.alertImage).setVisibility(View.GONE);
        findViewById(R.id.nextGuyImage).setVisibility(View.GONE);
    }

    public void hideButtomStrikes() {
        // INVISIBLE rather than GONE keeps the text's space in the layout, so the images that
        // reappear stay in place.
        findViewById(R.id.strikesTextLayout).setVisibility(View.INVISIBLE);
        findViewById(R.id.alertImage).setVisibility(View.VISIBLE);
        findViewById(R.id.nextGuyImage).setVisibility(View.VISIBLE);
    }

    /**
     * A userId change coming from the video view model subscribes this activity to the new peer's
     * UserViewModel and refreshes both the thumbnail and the nickname. Thumbnail and nickname
     * events from any source refresh just their own view. Every event is then passed on to the
     * base class.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        VideoViewModel videoViewModel = MainViewModel.getInstance().getVideoViewModel();
        if(event.getPropertyName().equals("userId") && event.getSource() == videoViewModel) {
            UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(videoViewModel.getUserId());
            userViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, userViewModel));
            updatePeerThumbnail();
            updatePeerNickname();
        }

        if(event.getPropertyName().equals("thumbnail")) {
            updatePeerThumbnail();
        }
        if(event.getPropertyName().equals("nickname")) {
            updatePeerNickname();
        }

        super.propertyChange(event);
    }

    /**
     * Looks up the current peer when the runnable runs on the UI thread, not when it is posted, so
     * it shows the latest userId.
     */
    private void updatePeerNickname() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                VideoViewModel videoViewModel = MainViewModel.getInstance().getVideoViewModel();
                UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(videoViewModel.getUserId());
                ((TextView)findViewById(R.id.usertextView)).setText(userViewModel.getNickname());
            }
        });
    }

    /**
     * Decodes the peer's Base64 thumbnail and hands it to CachedImageHelper for the image view,
     * again resolving the peer on the UI thread.
     */
    private void updatePeerThumbnail() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                VideoViewModel videoViewModel = MainViewModel.getInstance().getVideoViewModel();
                UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(videoViewModel.getUserId());
                CachedImageHelper.setThumbnailBitmap((ImageView) findViewById(R.id.userimageView), userViewModel, ImageHelper.FromBase64(userViewModel.getThumbnail()), true, true, false);
            }
        });
    }

    /**
     * Closes the menu and jumps one page ahead without a smooth scroll. The adapter creates a new
     * SessionFragment, and setPrimaryItem hides the old session and shows the new one.
     */
    public void swipe() {
        hideMenu();
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, false);
    }

    public ControllableViewPager getViewPager() {
        return viewPager;
    }

    public void revealMenu() {
        if(!menuOpen) {
            menuOpen = true;
            hideMenuButton();

            theMenu.setVisibility(View.INVISIBLE);

            // The reveal starts 50 px left of the menu's right edge, at its top, and grows to the
            // larger of width and height. Below Lollipop a 600 ms fade-in is used instead.
            int cx = theMenu.getRight() - 50; //here you arrange x position from where you want to start animation.
            int cy = theMenu.getTop();

            int finalRadius = Math.max(theMenu.getWidth(), theMenu.getHeight());

            Animator anim1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                anim1 = ViewAnimationUtils.createCircularReveal(theMenu, cx, cy, 0, finalRadius);
            } else {
                anim1 = ObjectAnimator.ofFloat(theMenu, "alpha", 0f, 1f);
            }

            anim1.setDuration(600);

            // The menu and overlay are made visible before start so that the animation has
            // something to draw.
            theMenu.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.VISIBLE);
            anim1.start();

            Animation popeup1 = AnimationUtils.loadAnimation(this, R.anim.popup);
            Animation popeup2 = AnimationUtils.loadAnimation(this, R.anim.popup);
            Animation popeup3 = AnimationUtils.loadAnimation(this, R.anim.popup);
            Animation popeup4 = AnimationUtils.loadAnimation(this, R.anim.popup);
            Animation popeup5 = AnimationUtils.loadAnimation(this, R.anim.popup);
            Animation popeup6 = AnimationUtils.loadAnimation(this, R.anim.popup);

            // Offsets 50 ms apart make the six items pop in one after another, from menu1 to
            // menu6.
            popeup1.setStartOffset(50);
            popeup2.setStartOffset(100);
            popeup3.setStartOffset(150);
            popeup4.setStartOffset(200);
            popeup5.setStartOffset(250);
            popeup6.setStartOffset(300);

            menu1.startAnimation(popeup1);
            menu2.startAnimation(popeup2);
            menu3.startAnimation(popeup3);
            menu4.startAnimation(popeup4);
            menu5.startAnimation(popeup5);
            menu6.startAnimation(popeup6);
        }
    }

    public void hideMenuButton() {
        // check if mButton and mUserLayout were already initialized
        if (mButton != null) {
            // INVISIBLE keeps the layout space. Because isInSession reads mUserLayout's
            // visibility, it returns false while the menu is open.
            mButton.setVisibility(View.INVISIBLE);
        }

        if (mUserLayout != null) {
            mUserLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reverses the reveal, shrinking from the menu's width to 0, or fading out below Lollipop. The
     * menu button comes back at once, and the menu and overlay end as GONE only when the animation
     * finishes.
     */
    public void hideMenu() {
        if(menuOpen) {
            menuOpen = false;
            showMenuButton();

            int cx = theMenu.getRight() - 50; //here you arrange x position from where you want to start animation.
            int cy = theMenu.getTop();
            int initialRadius = theMenu.getWidth();

            Animator anim;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                anim = ViewAnimationUtils.createCircularReveal(theMenu, cx, cy, initialRadius, 0);
            } else {
                anim = ObjectAnimator.ofFloat(theMenu, "alpha", 1f, 0f);
            }

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    theMenu.setVisibility(View.INVISIBLE);
                    theMenu.setVisibility(View.GONE);

                    overlay.setVisibility(View.INVISIBLE);
                    overlay.setVisibility(View.GONE);
                }
            });
            anim.start();
        }
    }

    /**
     * These views are not null-checked here. hideMenu calls this only when menuOpen is true, which
     * only revealMenu sets after onCreate has run. Both views fade to alpha 1 after a 500 ms
     * delay.
     */
    public void showMenuButton() {
        mButton.setVisibility(View.VISIBLE);
        mButton.animate().setStartDelay(500).alpha(1.0f).start();

        mUserLayout.setVisibility(View.VISIBLE);
        mUserLayout.animate().setStartDelay(500).alpha(1.0f).start();
    }

    /**
     * Back closes an open menu first. Otherwise it moves to the next session while a peer is
     * shown, and it finishes the screen only when there is no session.
     */
    @Override
    public void onBackPressed() {
        if (menuOpen) {
            hideMenu();
        } else if(isInSession()) {
            swipe();
        }else {
            finish();
        }
    }

    @Override
    public void finish() {
        // The isFinishing guard means the abort call and the VideoComponent teardown happen at
        // most once, even if finish is called again. The abort is sent only for a private call
        // that never succeeded and was started with abortIfNotConnected.
        if (!isFinishing()) {
            // send abort call if peer has not yet connected
            VideoViewModel videoViewModel = MainViewModel.getInstance().getVideoViewModel();
            if (!videoViewModel.isChatRoulette() && !videoViewModel.getVideoCallSucceeded() && abortIfNotConnected) {
                VideoCommandHandler.Call(videoViewModel.getUserId(), VideoCallStatus.Aborted, videoViewModel.getRequestId(), true);
                VideoComponent.getInstance().onDestroy();
            }

            super.finish();
        }
    }

    /**
     * A tap on the dimmed overlay behind the menu closes the menu.
     */
    public void overlayClick(View v) {
        hideMenu();
    }

    public void onNextGuyClick(View view) {
        hideMenu();
        swipe();
    }

    public void onSwitchCamClick(View view) {
        hideMenu();
        VideoComponent.getInstance().switchVideo();
    }

    /**
     * Flips the stored flag first, then has VideoComponent apply it, then redraws the icon from
     * the stored value, so all three stay in step.
     */
    public void onMuteMicrophoneClick(View view) {
        hideMenu();
        SharedPreferencesService sharedPreferencesService = ServiceProvider.getInstance().getSharedPreferencesService();

        sharedPreferencesService.setVideoMicrophoneMuted(!sharedPreferencesService.getVideoMicrophoneMuted());

        VideoComponent.getInstance().updateMicrophoneMute();

        initMicrophoneMenuIcon();
    }

    public void onMuteAudioClick(View view) {
        hideMenu();
        SharedPreferencesService sharedPreferencesService = ServiceProvider.getInstance().getSharedPreferencesService();
        sharedPreferencesService.setVideoAudioMuted(!sharedPreferencesService.getVideoAudioMuted());

        VideoComponent.getInstance().updateAudioMute();

        initAudioMenuIcon();
    }

    public void onFeedbackClick(View view) {
        hideMenu();

        ReportUtils.showFeedback();
    }

    public void onShareClick(View view) {
        hideMenu();
        ShareCommandHandler.Share();
    }

    /**
     * Captures the current video frame asynchronously and shows it on the UI thread inside a
     * confirmation dialog. Yes sends a report with the peer id, read at the moment of confirming,
     * and the frame as Base64, then moves to the next session and shows a thanks message. No and
     * cancel do nothing.
     */
    public void onReportClick(View view) {

        VideoRendererGui.getInstance().captureBitmap(new org.webrtc.Action<Bitmap>() {
            @Override
            public void perform(final Bitmap bitmap) {
                ContextProvider.getActivityContext().runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Context activityContext = MainActivity.this;
                        View viewGroup = LayoutInflater.from(activityContext).inflate(R.layout.layout_video_report, null);
                        ((ImageView)viewGroup.findViewById(R.id.image)).setImageBitmap(bitmap);    // bitmap of the video
                        ((TextView)viewGroup.findViewById(R.id.text)).setText(activityContext.getString(R.string.do_you_want_to_report_inappropriate_behavior));
                        new AlertDialog.Builder(activityContext, R.style.AppCompatDialog)
                                .setTitle(activityContext.getString(R.string.report))
                                .setView(viewGroup)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        VideoReportDTO reportDTO = new VideoReportDTO();
                                        reportDTO.UserId =  MainViewModel.getInstance().getVideoViewModel().getUserId();
                                        reportDTO.Screenshot =  ImageHelper.GetBitmapAsBase64String(bitmap);
                                        VideoPubSubService.getInstance().Report(reportDTO);
                                        swipe();  // report and move on to the next session
                                        MatchupCrouton.makeText(ContextProvider.getActivityContext(), ContextProvider.getApplicationContext().getString(R.string.thanks_for_your_report), Style.CONFIRM).show();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {

                                    }
                                })
                                .setIcon(R.drawable.menu_report)
                                .show();
                    }
                });
            }
        });
    }

    /**
     * The peer layout's visibility stands in for "a session is active". hideMenuButton makes it
     * invisible while the menu is open.
     */
    public boolean isInSession(){
        return mUserLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * swipe() also closes the menu, so blocking leaves the menu shut and a new session page
     * showing.
     */
    public void onBlockClick(View view) {
        BlockCommandHandler.Block(MainViewModel.getInstance().getVideoViewModel().getUserId());
        swipe();
    }
}
