/*
 * Runs the app's main screen. onCreate wires the title bar, the guillotine settings menu, the
 * image-approval and conversations floating buttons, the bottom sheet and an ad banner, then makes
 * the nearby-filter view model active. Click handlers and gestures mostly write properties on the
 * MainViewModel singleton and its child view models, and propertyChange reacts by swapping the
 * visible fragment, opening or closing the menu, refreshing badges and titles, or restarting
 * services. Service start-up and shutdown run in background tasks on AsyncTask's serial executor,
 * under the ServiceProvider lock, and the _isPaused flag tracks their state. Many actions first
 * call showLoginFragmentIfNotRegistered, which shows a login or profile dialog and blocks the
 * action until the user is registered.
 */
package net.wellevo.matchup.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;
import com.yalantis.guillotine.animation.GuillotineAnimation;
import com.yalantis.guillotine.interfaces.GuillotineListener;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.beans.PropertyChangeEvent;
import java.util.List;

import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.common.fabtransition.SheetLayout;
import net.wellevo.matchup.controls.TouchDetectorFrameLayout;
import net.wellevo.matchup.dialogscheduler.AppRateScheduler;
import net.wellevo.matchup.dragdrop.DragDropViewHandler;
import net.wellevo.matchup.fragments.EditProfileFragment;
import net.wellevo.matchup.fragments.FragmentBase;
import net.wellevo.matchup.fragments.InAppPurchaseDialogFragment;
import net.wellevo.matchup.fragments.LoginFragment;
import net.wellevo.matchup.helpers.AnimationHelper;
import net.wellevo.matchup.helpers.LoginParamsHandler;
import net.wellevo.matchup.helpers.MainNotificationAnimator;
import net.wellevo.matchup.helpers.MarginAnimator;
import net.wellevo.matchup.helpers.UserThumbnailAnimationHelper;
import net.wellevo.matchup.helpers.VisibilityGoneAnimationListener;
import net.wellevo.matchup.interfaces.IDisposable;
import net.wellevo.matchup.libs.SweetAlert.SweetAlertDialog;
import net.wellevo.matchup.models.UserOnlineState;
import net.wellevo.matchup.models.UserPermission;
import net.wellevo.matchup.services.BackStackListener;
import net.wellevo.matchup.services.IServiceBase;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.SharedPreferencesService;
import net.wellevo.matchup.services.VersionUpgradeHandler;
import net.wellevo.matchup.settings.fragments.SettingsFragment;
import net.wellevo.matchup.viewmodels.ApprovalCardsViewModel;
import net.wellevo.matchup.viewmodels.BookmarkViewModel;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.LoginViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.NearbyFilterViewModel;
import net.wellevo.matchup.viewmodels.PreferencesViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives view-model events through the WeakPropertyChangeListener registrations made in
 * onResume, touch callbacks from the main TouchDetectorFrameLayout, and fab animation callbacks
 * from the SheetLayout.
 */
public class MainActivity extends ActivityBase implements IDisposable, TouchDetectorFrameLayout.Listener, SheetLayout.FabAnimationListener {

    /**
     * The fragment last made visible by setCurrentFragment. It is told onHidden when a different
     * fragment takes its place, and it stays null until the first switch.
     */
    private FragmentBase mCurrentFragment;

    private AdView mAdView;

    /**
     * Three states: null before the first resume, true after onPause has finalized the services,
     * and false once onResume has initialized them. It is read and written only inside background
     * tasks while they hold the ServiceProvider lock.
     */
    private Boolean _isPaused;

    /**
     * Static gate used before registered-only actions. With no stored access token it queues
     * LoginFragment. With a token but the user id "NON_REGISTERED" it queues EditProfileFragment.
     * Otherwise it returns false so the caller can go on. The dialog is posted through runOnUi on
     * the activity that ContextProvider holds, so the method returns true before the dialog
     * actually appears.
     */
    public static boolean showLoginFragmentIfNotRegistered(){
        boolean showLogin = true;
        final ActivityBase context = ContextProvider.getActivityContext();
        if (MainViewModel.getInstance().getLoginViewModel().getAccessTokenFromSharedPreferences().Token == null)
            context.runOnUi(new Runnable() {
                @Override
                public void run() {
                    new LoginFragment().show(context.getSupportFragmentManager(), LoginFragment.class.getCanonicalName());
                }
            });
        else
            if (ServiceProvider.getInstance().getUserId().equals("NON_REGISTERED"))
                context.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        new EditProfileFragment().show(context.getSupportFragmentManager(), EditProfileFragment.class.getCanonicalName());
                    }
                });
            else
                showLogin = false;

        return showLogin;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                synchronized (ServiceProvider.getInstance()) {
                    // The flag check makes repeated pauses finalize the services only once; the
                    // next onResume resets the flag to false.
                    if (!Boolean.TRUE.equals(_isPaused)) {
                        ServiceProvider.getInstance().Finalize();
                        _isPaused = true;
                    }
                    return null;
                }
            }
        };

        // Rate monitoring stops at once on the UI thread, while the finalize work only runs later
        // on the executor.
        AppRateScheduler.with(this).endMonitoring();

        // The serial executor runs this task after any onResume or restartServices task queued
        // before it, so start-up and shutdown never interleave.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        ActionMode actionMode = super.startActionMode(callback);
        return actionMode;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final MainViewModel instance = MainViewModel.getInstance();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Nothing is done while the flag is false, because the services are already
                // running. A null flag means the first start, so the whole provider is
                // initialized. A true flag means a resume after a pause, so only Init is called on
                // each non-null registered service.
                if (!Boolean.FALSE.equals(_isPaused)) {
                    synchronized (ServiceProvider.getInstance()) {
                        try {
                            if (_isPaused == null)
                                ServiceProvider.getInstance().Initialize();
                            else {
                                List<IServiceBase> services = ServiceProvider.getInstance().getServices();
                                for (IServiceBase iServiceBase : services) {
                                    if (iServiceBase != null)
                                        iServiceBase.Init();
                                }
                            }
                            // Auto-login runs only after the services are up, and it is skipped
                            // while a login is already under way so two attempts never overlap.
                            LoginViewModel loginViewModel = instance.getLoginViewModel();
                            if (!loginViewModel.getIsLoggingIn()) {
                                loginViewModel.AutoLogin();
                            }
                        } catch (Exception ex) {
                            Log.e("Activity.Init", ex.getMessage(), ex);
                        } finally {
                            // The flag is set to false even when initialization throws, so later
                            // resumes skip this work until the next pause.
                            _isPaused = false;
                        }
                    }
                }
                return null;
            }
        };

        // The UI-thread setup below does not wait for this task, so the listeners and title state
        // are set while the services may still be starting.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        AppRateScheduler.with(this).startMonitoring();
        MainNotificationAnimator.getInstance().Initialize();
        UserThumbnailAnimationHelper.Initialize();
        VersionUpgradeHandler.Initialize();
        // Each registration lets propertyChange receive events from that view model. The wrapper
        // is built with this activity and the source view model it is attached to.
        instance.addPropertyChangeListener(new WeakPropertyChangeListener(this, instance));
        instance.getPreferencesViewModel().addPropertyChangeListener(new WeakPropertyChangeListener(this, instance.getPreferencesViewModel()));
        BookmarkViewModel bookmarkViewModel = instance.getBookmarkViewModel();
        bookmarkViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, bookmarkViewModel));
        PreferencesViewModel preferencesViewModel = MainViewModel.getInstance().getPreferencesViewModel();
        preferencesViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, preferencesViewModel));
        bookmarkViewModel.getConversationsInteractionViewModel().addPropertyChangeListener(new WeakPropertyChangeListener(this, bookmarkViewModel.getConversationsInteractionViewModel()));
        instance.getApprovalMainViewModel().getApprovalCardsViewModel().addPropertyChangeListener(new WeakPropertyChangeListener(this, instance.getApprovalMainViewModel().getApprovalCardsViewModel()));
        // The title buttons are synced last, once the listeners are attached, so they match
        // whichever view model is active on return.
        LoginParamsHandler.restore();
        UpdateTitleButtons();
    }

    /**
     * While DragDropViewHandler reports a drag in progress, every touch goes to dragTray with its
     * masked action and integer coordinates and is consumed there, so no view or gesture detector
     * sees it. Otherwise the normal path runs.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean consumed;

        if (DragDropViewHandler.getInstance().isTouchable()) {
            int action = event.getActionMasked();
            DragDropViewHandler.getInstance().dragTray(action, (int)event.getX(), (int)event.getY());
            consumed = true;
        }
        else
            consumed = dispatchTouchEventInternal(event);

        return consumed;
    }

    /**
     * The gesture detector sees every event first for the swipe-to-close gesture. An exception it
     * throws is printed and swallowed, so the event still reaches the normal view dispatch.
     */
    private boolean dispatchTouchEventInternal(MotionEvent event) {
        try {
            mDetector.onTouchEvent(event);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Be sure to call the superclass implementation
        return super.dispatchTouchEvent(event);
    }


    @Override
    protected void initBranchSDK(){
        Intent intent = getIntent();
        Branch branch = Branch.getInstance(getApplicationContext());
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    try {
                        if (referringParams != null && referringParams.has("userId"))
                        {
                            String referringUserId = referringParams.getString("userId");
                            // The key is taken out of the referral JSON object after it has been
                            // read.
                            referringParams.remove("userId");

                            Bundle arg = new Bundle();
                            arg.putString("userId", referringUserId);
                            MatchupLoginFromShareFragment matchupLoginFromShareFragment = new MatchupLoginFromShareFragment();
                            matchupLoginFromShareFragment.setArguments(arg);

                            matchupLoginFromShareFragment.show(MainActivity.this.getSupportFragmentManager(), MatchupLoginFromShareFragment.class.getCanonicalName());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else
                    Log.w("Branch", "Error: " + error.toString());
            }
        }, intent == null ? null : intent.getData(), this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsAgent.getInstance().onActivityCreated(this);
        setContentView(R.layout.matchup_mainactivity);
        // An empty click listener makes the root layout clickable, so taps on empty areas are
        // consumed by it.
        ContextProvider.getActivityContext().findViewById(R.id.mainRelativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Feeds the swipe listener below, which closes the settings menu on a left-to-right fling.
        mDetector = new GestureDetectorCompat(this, new MainSlidingGestureListener());
        TouchDetectorFrameLayout mainLayout = (TouchDetectorFrameLayout)findViewById(R.id.mainFrameLayout);
        mainLayout.setListener(this);
        InitGuillotine();
        InitTitleBar();
        setupImageApproverButton();
        InitSheetLayout();
        UpdateTitle();
        MainViewModel.getInstance().setActiveViewModel(MainViewModel.getInstance().getnearbyFilterViewModel());
        InitAdMob();
    }

    /**
     * Called from onCreate and again when the extra-availability properties change. Each call
     * makes the banner visible and loads a fresh AdRequest.
     */
    private void InitAdMob() {
        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Looks the fragment up by its container id and casts it, so the id must name a FragmentBase
     * present in the support fragment manager. Asking again for the fragment already current does
     * nothing. Otherwise the old fragment gets onHidden and the new one gets onVisible, in that
     * order.
     */
    public void setCurrentFragment(int fragmentId) {
        FragmentBase fragment = (FragmentBase)getSupportFragmentManager().findFragmentById(fragmentId);
        if (mCurrentFragment != fragment) {
            if (mCurrentFragment != null)
                mCurrentFragment.onHidden();
            mCurrentFragment = fragment;
            mCurrentFragment.onVisible();
        }
    }

    /**
     * Set in InitSheetLayout. Its expanded state tells the title, the conversations badge and
     * getSelectedViewModel whether the conversations view is showing.
     */
    private SheetLayout sheetLayout;

    private void InitSheetLayout() {
        sheetLayout = (SheetLayout) findViewById(R.id.bottom_sheet);
        ImageView fab = (ImageView)findViewById(R.id.conversationsFabLayout).findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does not expand the sheet itself. It only activates the conversations
                // view model, and propertyChange then calls HandleActiveViewModelChanged, which
                // expands the fab.
                MainViewModel.getInstance().setActiveViewModel(MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel());
            }
        });
        sheetLayout.setFab(fab);
        // Expand and contract animation events come back to the four fab callbacks near the end of
        // this class.
        sheetLayout.setFabAnimationEndListener(this);
    }

    /**
     * Sets the icon from the stored filter. A stored value other than the Offline or Online names,
     * including none, leaves the current image unchanged.
     */
    private void InitNearbyOnlineButton(ImageView nearbyOnlineButton) {
        String filter = ServiceProvider.getInstance().getSharedPreferencesService().getNearbyFilter();
        if (UserOnlineState.Offline.toString().equals(filter))
            nearbyOnlineButton.setImageResource(R.drawable.matchup_offline_filter);
        else
        if (UserOnlineState.Online.toString().equals(filter))
            nearbyOnlineButton.setImageResource(R.drawable.matchup_online);
    }

    private void InitTitleBar(){
        final ImageView nearbyOnlineButton = (ImageView)findViewById(R.id.nearbyOnlineButton);

        nearbyOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The conditions short-circuit in order. An unregistered user gets the login or
                // profile dialog and nothing else. The upgrade prompt is reached only when the
                // billing service is initialized, and the toggle runs only when promptForUpgrade
                // returns true.
                if (!showLoginFragmentIfNotRegistered() &&
                        ServiceProvider.getInstance().getBillingService().isInitialized() &&
                        InAppPurchaseDialogFragment.promptForUpgrade()) {
                    SharedPreferencesService sharedPreferencesService = ServiceProvider.getInstance().getSharedPreferencesService();
                    String filter = sharedPreferencesService.getNearbyFilter();
                    String text;
                    int res;
                    // Flips the stored filter: Offline becomes Online, and any other value,
                    // including Online, becomes Offline. The text and icon chosen describe the new
                    // filter.
                    if (UserOnlineState.Offline.toString().equals(filter)) {
                        sharedPreferencesService.setNearbyFilter(UserOnlineState.Online.toString());
                        text = getString(R.string.online_only);
                        res = R.drawable.matchup_online;
                    }
                    else {
                        sharedPreferencesService.setNearbyFilter(UserOnlineState.Offline.toString());
                        text = getString(R.string.all_guys);
                        res = R.drawable.matchup_offline_filter;
                    }
                    NearbyFilterViewModel nearbyFilterViewModel = MainViewModel.getInstance().getnearbyFilterViewModel();
                    // The nearby list is refreshed under the new filter, then the icon is re-read
                    // from preferences rather than taken from res.
                    nearbyFilterViewModel.Refresh();
                    InitNearbyOnlineButton(nearbyOnlineButton);
                    final SweetAlertDialog dialog =
                            new SweetAlertDialog(MainActivity.this)
                                    .setTitleText(text)
                                    .setCustomImage(res);
                    // Closes the confirmation after 1000 ms. The cancel is scheduled before show,
                    // which works because it is delayed.
                    ContextProvider.getActivityContext().runOnUiDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                        }
                    } , 1000);

                    dialog.show();
                }
            }
        });

        InitNearbyOnlineButton(nearbyOnlineButton);

        // The live button opens video with no target user or request id and with
        // abortIfNotConnected false, and only for a registered user.
        findViewById(R.id.live_video_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showLoginFragmentIfNotRegistered())
                    launchVideoActivity(null, null, false);
            }
        });
    }

    /**
     * Needs camera, audio recording, and external storage read and write. When all four are
     * already granted it goes straight to onPermissionsComplete. Otherwise it asks through Dexter.
     * The target user, request id and flag pass through unchanged and end up as intent extras.
     */
    public void launchVideoActivity(final String targetUserId, final String requestId, final boolean abortIfNotConnected) {
        if (ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(),
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            onPermissionsComplete(targetUserId, requestId, abortIfNotConnected);
        }
        else {
            // Permissions are requested off the UI thread
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // If any permission is denied, a snackbar over the window's decor view shows
                    // the camera message with a button that opens settings. Its callback does
                    // nothing.
                    SnackbarOnAnyDeniedMultiplePermissionsListener snackbarPermissionListener =
                            SnackbarOnAnyDeniedMultiplePermissionsListener.Builder
                                    .with((ViewGroup) ContextProvider.getActivityContext().getWindow().getDecorView(), R.string.camera_needed_message)
                                    .withOpenSettingsButton(R.string.settings)
                                    .withCallback(new Snackbar.Callback() {
                                        @Override
                                        public void onShown(Snackbar snackbar) {
                                        }

                                        @Override
                                        public void onDismissed(Snackbar snackbar, int event) {
                                        }
                                    })
                                    .build();

                    Dexter.withActivity(ContextProvider.getActivityContext())
                            .withPermissions(Manifest.permission.CAMERA,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.RECORD_AUDIO)
                            .withListener(new CompositeMultiplePermissionsListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    if (report.areAllPermissionsGranted())
                                        onPermissionsComplete(targetUserId, requestId, abortIfNotConnected);
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                    // Continues the request without a custom rationale, so the
                                    // system prompt is shown again.
                                    token.continuePermissionRequest();
                                }
                            }, snackbarPermissionListener)).check();
                    return null;
                }
            }.executeOnExecutor(ThreadHelper.ExecutorPolicy);
        }
    }

    /**
     * Posts to the UI thread because Dexter's callback may arrive on another thread. The target is
     * loaded by class name: IntroActivity when the intro is unfinished and no target user is
     * given, otherwise the video MainActivity. For example, a first-time user tapping the live
     * button gets the intro, while a call to a given user skips it. If the class cannot be loaded,
     * nothing is launched.
     */
    private void onPermissionsComplete(final String targetUserId, final String requestId, final boolean abortIfNotConnected) {
        ContextProvider.getActivityContext().runOnUi(new Runnable() {
            @Override
            public void run() {
                Class cls;
                try {
                    if (!ServiceProvider.getInstance().getSharedPreferencesService().getIntroFinished() &&
                            targetUserId == null)
                        cls = Class.forName("net.wellevo.matchup.common.video.IntroActivity");
                    else
                        cls = Class.forName("net.wellevo.matchup.common.video.MainActivity");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                Intent intent = new Intent(MainActivity.this, cls);
                intent.putExtra("userId", targetUserId);
                intent.putExtra("requestId", requestId);
                intent.putExtra("abortIfNotConnected", abortIfNotConnected);
                // From Lollipop on, the live video image is the shared element of a scene
                // transition, matched by the named transition string; older versions start the
                // activity plainly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptionsCompat options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(MainActivity.this,
                                    findViewById(R.id.live_video_image),
                                    getString(R.string.video_image_button));
                    startActivity(intent, options.toBundle());
                } else {
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The announcement dialog appears only when showDialog is true and the stored permission is
     * exactly ImageApprover; an Admin never sees it. The button setup runs in every case, so its
     * visibility follows the current permission.
     */
    public void handleImageApproval(boolean showDialog) {
        String userPermission = ServiceProvider.getInstance().getSharedPreferencesService().getUserPermission();
        if (userPermission.equals(UserPermission.ImageApprover.toString()) && showDialog) {
            AlertDialog alertDialog = new AlertDialog.Builder(ContextProvider.getActivityContext()).create();
            Resources resources = ContextProvider.getActivityContext().getResources();
            alertDialog.setTitle(resources.getString(R.string.image_approval));
            alertDialog.setMessage(resources.getString(R.string.you_are_now_image_approver));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }

        setupImageApproverButton();
    }

    /**
     * The button is shown for Admin or ImageApprover and hidden for anyone else. The stored
     * permission must not be null, since equals is called on it. Each time the button is shown,
     * the approval cards are cleared and reloaded, so the badge count comes from fresh data.
     */
    private void setupImageApproverButton() {
        String userPermission = ServiceProvider.getInstance().getSharedPreferencesService().getUserPermission();
        View view = findViewById(R.id.imageApprovalFabLayout);
        if (userPermission.equals(UserPermission.Admin.toString()) ||
                userPermission.equals(UserPermission.ImageApprover.toString())) {
            view.setVisibility(View.VISIBLE);
            view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, ImageApprovalCardStackActivity.class));
                }
            });
            ApprovalCardsViewModel approvalCardsViewModel = MainViewModel.getInstance().getApprovalMainViewModel().getApprovalCardsViewModel();
            approvalCardsViewModel.clear();
            approvalCardsViewModel.Refresh();
        }
        else
            view.setVisibility(View.GONE);
    }

    /**
     * The online filter and live video buttons are visible only while the nearby view model is
     * active. The video notification mark follows hasVideoMark.
     */
    private void UpdateTitleButtons() {
        ViewModelBase newViewModel = MainViewModel.getInstance().getActiveViewModel();
        int visible = newViewModel instanceof NearbyFilterViewModel ? View.VISIBLE : View.GONE;
        findViewById(R.id.nearbyOnlineButton).setVisibility(visible);
        findViewById(R.id.live_video_image).setVisibility(visible);
        findViewById(R.id.videoNotificationImageView).setVisibility(MainViewModel.getInstance().getPreferencesViewModel().getHasVideoMark() ? View.VISIBLE : View.GONE);
    }

    public void UpdateTitle() {
        TextView textView = (TextView)findViewById(R.id.mainTitleText);
        textView.setText(getTitleText());
        ImageView titleImageView = (ImageView)findViewById(R.id.matchupTitleImage);
        PreferencesViewModel preferencesViewModel = MainViewModel.getInstance().getPreferencesViewModel();
        // The extra icon is used only when availability is both initialized and true; before
        // initialization the plain icon shows.
        boolean extraVisible = preferencesViewModel.getIsMatchupExtraAvailabilityInitialized() && preferencesViewModel.getIsMatchupExtraAvailable();
        // On the nearby screen the title image shows and the text is GONE. Elsewhere the image is
        // INVISIBLE, keeping its space, and the text shows.
        titleImageView.setVisibility(MainViewModel.getInstance().getActiveViewModel() == MainViewModel.getInstance().getnearbyFilterViewModel() ? View.VISIBLE : View.INVISIBLE);
        titleImageView.setImageResource(extraVisible ? R.drawable.guyz_extra : R.drawable.guyz);
        textView.setVisibility(MainViewModel.getInstance().getActiveViewModel() == MainViewModel.getInstance().getnearbyFilterViewModel() ? View.GONE : View.VISIBLE);
    }

    /**
     * Yields a single space unless the conversations sheet is expanded, in which case it uses the
     * messages string. The text is lowercased, then its first character is uppercased; for example
     * "MESSAGES" becomes "Messages". The one-space default keeps charAt(0) valid.
     */
    private String getTitleText() {
        String text = " ";
        if (sheetLayout.isFabExpanded())
            text = ContextProvider.getActivityContext().getString(R.string.messages);
        StringBuilder textSb = new StringBuilder(text.toLowerCase());
        // Capitalize the first letter
        textSb.setCharAt(0, Character.toUpperCase(textSb.charAt(0)));
        return textSb.toString();
    }

    /**
     * Created in onCreate and fed every touch by dispatchTouchEventInternal.
     */
    private GestureDetectorCompat mDetector; 

    private GuillotineAnimation mGuillotineAnimation;

    /**
     * The guillotine menu starts closed. While it opens or closes, it sets the bookmark-expanded
     * flag to match and fades the content in or out over 250 ms. The open and close calls
     * themselves come from HandleBookmarkExpandChanged when that flag changes.
     */
    private void InitGuillotine(){
        View guillotineMenu = findViewById(R.id.guillotine_layout);
        final View guillotineContent = findViewById(R.id.guillotine_content);
        ImageView drawerToggle = (ImageView)findViewById(R.id.drawerToggle);
        mGuillotineAnimation = new GuillotineAnimation.GuillotineBuilder(guillotineMenu,
                guillotineMenu.findViewById(R.id.guillotine_hamburger), drawerToggle)
                .setActionBarViewForAnimation(findViewById(R.id.titleLayout))

                .setClosedOnStart(true)
                .setGuillotineListener(new GuillotineListener() {
                    @Override
                    public void onGuillotineOpened() {
                    }

                    @Override
                    public void onGuillotineClosed() {
                    }

                    @Override
                    public void onGuillotineOpening() {
                        MainViewModel.getInstance().getBookmarkViewModel().setIsBookmarkExpanded(true);
                        guillotineContent.animate().alpha((float) 1).setDuration(250).start();
                    }

                    @Override
                    public void onGuillotineClosing() {
                        MainViewModel.getInstance().getBookmarkViewModel().setIsBookmarkExpanded(false);

                        guillotineContent.animate().alpha((float) 0).setDuration(250).start();
                    }
                })
                .build();
        // The toggle only flips the bookmark-expanded flag, and only for a registered user. The
        // propertyChange handler then opens or closes the menu.
        drawerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!showLoginFragmentIfNotRegistered()) {
                    MainViewModel.getInstance().getBookmarkViewModel().setIsBookmarkExpanded(!MainViewModel.getInstance().getBookmarkViewModel().getIsBookmarkExpanded());
                }
            }
        });

        ImageView backDrawerToggle = (ImageView) ContextProvider.getActivityContext().findViewById(R.id.guillotine_hamburger_back);
        backDrawerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the back-stack service. When the top entry is the one pushed in
                // HandleBookmarkExpandChanged, its onDeactivate clears the expanded flag, which
                // closes the menu.
                ServiceProvider.getInstance().getBackStackService().pop();
            }
        });
    }

    /**
     * When the flag is set, the menu opens, and after 250 ms, matching the fade, a
     * SettingsFragment is placed in the menu content if the activity is still visible. A
     * back-stack entry is pushed, and the title fades out, then goes GONE. When the flag is
     * cleared, the content is swapped for a blank fragment, the menu closes, the hamburger icons
     * reset and the title fades back in.
     */
    private void HandleBookmarkExpandChanged() {
        View mainTitle = findViewById(R.id.mainTitle);
        if (MainViewModel.getInstance().getBookmarkViewModel().getIsBookmarkExpanded()) {
            mGuillotineAnimation.open();
            runOnUiDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activityVisible) {
                        Fragment settingsFragments = new SettingsFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.guillotine_content, settingsFragments, GuillotineAnimation.class.getSimpleName()).commit();
                    }
                }
            }, 250);

            // The entry is tagged with the DrawerLayout class name. Activating it reopens the menu
            // and deactivating it closes the menu, each by writing the flag.
            ServiceProvider.getInstance().getBackStackService().push(new BackStackListener(DrawerLayout.class.toString()){
                @Override
                public void onActivate() {
                    MainViewModel.getInstance().getBookmarkViewModel().setIsBookmarkExpanded(true);
                    super.onActivate();
                }

                @Override
                public void onDeactivate() {
                    MainViewModel.getInstance().getBookmarkViewModel().setIsBookmarkExpanded(false);
                    super.onDeactivate();
                }
            });
            AnimationHelper.AnimateFadeOut(mainTitle).setAnimationListener(new VisibilityGoneAnimationListener(mainTitle));
        }
        else {
            // Replace the settings fragment with an empty one before closing
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.guillotine_content, new android.app.Fragment(), GuillotineAnimation.class.getSimpleName()).commit();
            mGuillotineAnimation.close();
            findViewById(R.id.guillotine_hamburger).setVisibility(View.VISIBLE);
            findViewById(R.id.guillotine_hamburger_back).setVisibility(View.GONE);
            mainTitle.setVisibility(View.VISIBLE);
            AnimationHelper.AnimateFadeIn(mainTitle);
        }
    }

    /**
     * Dispatches on property name, and for some events also on source. The bookmark flag drives
     * the menu, activeViewModel drives the screen switch, and the approval count drives its badge.
     * hasVideoMark, the unread count and accountViewModel are matched by name from any source.
     * Every event is then passed on to ActivityBase's handler as well.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        MainViewModel instance = MainViewModel.getInstance();
        // Coming from bookmark - open settings
        if (event.getSource() == instance.getBookmarkViewModel() && event.getPropertyName() == "isBookmarkExpanded")
            HandleBookmarkExpandChanged();

        if (event.getPropertyName() == "activeViewModel" && event.getSource() == instance) {
            // Leaving the nearby screen without registration snaps back to it. For example, an
            // unregistered user tapping the conversations fab gets the login dialog and the active
            // view model is reset to nearby; the event that reset fires takes the else branch,
            // since nearby is then active.
            if (instance.getActiveViewModel() != instance.getnearbyFilterViewModel() && showLoginFragmentIfNotRegistered())
                instance.setActiveViewModel(instance.getnearbyFilterViewModel());
            else
                HandleActiveViewModelChanged(event.getOldValue(), event.getNewValue());
        }

        if (event.getPropertyName() == "imagesWaitingForApprovalSuggestionCount" &&
                event.getSource() == instance.getApprovalMainViewModel().getApprovalCardsViewModel())
            updateApprovalText((Integer) event.getNewValue());

        if (event.getPropertyName().equals("hasVideoMark"))
            UpdateTitleButtons();
        if (event.getPropertyName().equals("totalAmountOfUnreadInteractions"))
            HandleTotalAmountOfInteractionsChanged();
        // A new account restarts all services in the background.
        if (event.getPropertyName().equals("accountViewModel"))
            restartServices();

        if (event.getSource() == instance.getPreferencesViewModel() &&
                (event.getPropertyName() == "isMatchupExtraAvailable" ||
                        event.getPropertyName() == "isMatchupExtraAvailabilityInitialized")) {
            // Title and ad are refreshed together when either extra-availability property changes.
            UpdateTitle();
            InitAdMob();
        }

        super.propertyChange(event);
    }

    /**
     * The value is unboxed, so it must not be null. The badge is capped at 99 and hidden at zero;
     * for example 150 shows "99".
     */
    private void updateApprovalText(Integer newValue) {
        int amount = Math.min(99, (int)newValue);
        View notificationLayoutView = findViewById(R.id.imageApprovalFabLayout).findViewById(R.id.notificationLayoutView);
        notificationLayoutView.setVisibility(amount == 0 ? View.GONE : View.VISIBLE);
        TextView notificationTextView = (TextView) notificationLayoutView.findViewById(R.id.notificationTextView);
        notificationTextView.setText(String.valueOf(amount));
    }

    /**
     * The conversations badge is capped at 99 and hidden when the count is zero or the sheet is
     * expanded, since the conversations are then on screen. It is also called from the fab
     * animation callbacks so the badge follows the sheet state.
     */
    private void HandleTotalAmountOfInteractionsChanged() {
        int amount = Math.min(99, MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel().getTotalAmountOfUnreadInteractions());
        View notificationLayoutView = findViewById(R.id.conversationsFabLayout).findViewById(R.id.notificationLayoutView);
        notificationLayoutView.setVisibility(amount == 0 || sheetLayout.isFabExpanded() ? View.GONE : View.VISIBLE);
        TextView notificationTextView = (TextView) notificationLayoutView.findViewById(R.id.notificationTextView);
        notificationTextView.setText(String.valueOf(amount));
        }

    /**
     * Uses the same serial executor and ServiceProvider lock as onPause and onResume, so a restart
     * never interleaves with them. After finalize and initialize, the current user id is inserted
     * at index 0 of the nearby list, and both lists are refreshed.
     */
    private void restartServices() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                synchronized (ServiceProvider.getInstance()) {
                    ServiceProvider.getInstance().Finalize();
                    ServiceProvider.getInstance().Initialize();
                    MainViewModel.getInstance().getnearbyFilterViewModel().add(0, ServiceProvider.getInstance().getUserId());
                    MainViewModel.getInstance().getnearbyFilterViewModel().Refresh();
                    MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel().Refresh();
                    return null;
                }
            }};

        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * A UserViewModel that was active animates its thumbnail back, and a newly active one animates
     * its thumbnail out, leaving the fragment and title as they were. Any other new value switches
     * fragments: nearby gets the nearby fragment and contracts the fab, and anything else gets
     * conversations and expands it. The title and buttons are then updated to match.
     */
    private void HandleActiveViewModelChanged(Object oldValue, Object newValue) {
        if (oldValue instanceof UserViewModel) {
            UserViewModel viewModel = (UserViewModel)oldValue;
            UserThumbnailAnimationHelper.AnimateBack(viewModel);
        }

        ViewModelBase activeViewModel = MainViewModel.getInstance().getActiveViewModel();
        if (activeViewModel instanceof UserViewModel) {
            UserViewModel viewModel = (UserViewModel)activeViewModel;
            UserThumbnailAnimationHelper.Animate(viewModel);
        }
        else {
            if (MainViewModel.getInstance().getActiveViewModel() == MainViewModel.getInstance().getnearbyFilterViewModel()) {
                setCurrentFragment(R.id.nearbyFragment);
                sheetLayout.contractFab();
            }
            else {
                setCurrentFragment(R.id.conversationsFragment);
                sheetLayout.expandFab();
            }

            UpdateTitle();
            UpdateTitleButtons();
        }
    }

    @Override
    public void dispose() {

    }

    /**
     * With the keyboard up, the profile holder's bottom margin becomes 0 dp, otherwise 30 dp
     * converted to pixels. The layout params object is edited in place.
     */
    @Override
    public void onSoftKeyboardShown(boolean isShowing) {
        View v = findViewById(R.id.userProfileFragmentHolder);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)v.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, MarginAnimator.dipsToPixels(isShowing ? 0 : 30));
        // Ui handling
        View userDetailsPart = v.findViewById(R.id.userDetailsPart);

        View mainViewPagerLayout = findViewById(R.id.mainViewPagerLayout);

        // When the user details part exists, it and the pager hide while the keyboard is up.
        // Without it, the pager is forced visible.
        if (userDetailsPart != null) {
            userDetailsPart.setVisibility(isShowing ? View.GONE : View.VISIBLE);
            if (mainViewPagerLayout != null)
                mainViewPagerLayout.setVisibility(isShowing ? View.GONE : View.VISIBLE);
        }
        else
            mainViewPagerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Each non-null service gets Destroy before the superclass runs. Any exception is logged so
     * super.onDestroy is still reached.
     */
    @Override
    protected void onDestroy() {
        try {
            List<IServiceBase> services = ServiceProvider.getInstance().getServices();
            for (IServiceBase iServiceBase : services) {
                if (iServiceBase != null)
                    iServiceBase.Destroy();
            }
        }
        catch (Exception ex) {
            Log.e(MainActivity.class.getSimpleName(), ex.toString());
        }

        super.onDestroy();
    }

    @Override
    public void onContractFabAnimationStart() {

    }

    @Override
    public void onContractFabAnimationEnd() {
        // Recomputed once the sheet has fully contracted, so the badge can reappear.
        HandleTotalAmountOfInteractionsChanged();
    }

    @Override
    public void onExpandFabAnimationStart() {
        // The conversations fragment becomes current at the start of the expansion, so it is
        // showing during the animation, and the badge is recomputed.
        setCurrentFragment(R.id.conversationsFragment);
        HandleTotalAmountOfInteractionsChanged();
    }

    @Override
    public void onExpandFabAnimationEnd() {

    }

    /**
     * Closes the settings menu on a left-to-right fling.
     */
    class MainSlidingGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private static final int SWIPE_MIN_DISTANCE = 240;
        private static final int SWIPE_THRESHOLD_VELOCITY = 300;

        /**
         * Returning true from onDown keeps the detector tracking the gesture, so it can report the
         * fling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The move must be over 240 px to the right with speed over 300 px/s, and the menu
            // must be open. For example, a fling from x=100 to x=400 at 500 px/s closes it, while
            // any right-to-left fling never does, since the difference is negative. The false
            // return is ignored by dispatchTouchEventInternal, which always continues to the
            // normal dispatch.
            if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY &&
                MainViewModel.getInstance().getBookmarkViewModel().getIsBookmarkExpanded()) {
                // Swipe from left to right
                MainViewModel.getInstance().getBookmarkViewModel().setIsBookmarkExpanded(false);
            }

            return false;
        }
    }

    /**
     * Reads the sheet state: expanded means the conversations view model, otherwise the nearby
     * one. This matches the screen choice made in HandleActiveViewModelChanged.
     */
    public ViewModelBase getSelectedViewModel()
    {
        return sheetLayout.isFabExpanded() ?
                MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel() : MainViewModel.getInstance().getnearbyFilterViewModel();
    }
}
