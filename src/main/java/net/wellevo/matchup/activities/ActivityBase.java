/*
 * Gives the app's screens shared lifecycle behavior. On creation it sets the shared
 * ContextProvider context, locks phones to portrait and starts crash and analytics reporting.
 * While the activity is resumed it follows MainViewModel to show or hide a progress bar, and
 * between onStart and onStop it holds a Branch session. It also hides the keyboard on touches away
 * from a focused text field, keeps an optional serializable handler across state saves and
 * forwards activity results to it, sends back presses to the back-stack service, and can post
 * logcat output as an error report.
 */
package net.wellevo.matchup.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.wellevo.matchup.activities.helpers.HolaHelper;
import net.wellevo.matchup.common.DeviceUtils;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.controls.MatchupEditText;
import net.wellevo.matchup.data.ReportRequest;
import net.wellevo.matchup.fragments.DialogFragmentBase;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.interfaces.IActivityHandler;
import net.wellevo.matchup.libs.crouton.Crouton;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.AccountViewModel;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class ActivityBase extends FragmentActivity implements PropertyChangeListener {

    /**
     * True only between onResume and onPause; isActivityVisible reads it.
     */
    protected boolean activityVisible;
    /**
     * When true, startActivity applies the fade in and fade out animations after launching.
     */
    protected boolean fadeIn = true;
    /**
     * Set by onTouchEvent to the view that had focus when the touch arrived.
     */
    View lastFocused = null;
    /**
     * May hold a MatchupDialog, a DialogFragmentBase or any other object; getCurrentView picks a
     * window based on which one it is.
     */
    private Object currentDialog;
    /**
     * Saved in onSaveInstanceState, restored in onRestoreInstanceState if not already set, and
     * given every onActivityResult.
     */
    private IActivityHandler handler;

    /**
     * Returns quietly when the activity, its window or its decor view is null. Using the decor
     * view's token closes the keyboard no matter which view has focus.
     */
    public static void hideKeyboard(final Activity activity) {
        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Static, so it can also be applied to activities that do not extend this class. Tablets keep
     * their orientation and only phones are forced to portrait; Fabric is then started with
     * Answers and then Crashlytics.
     */
    public static void OnCreate(Activity activity, Bundle savedInstanceState) {

        if (!DeviceUtils.isTablet()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Fabric.with(activity, new Answers());
        Fabric.with(activity, new Crashlytics());
    }

    /**
     * setIntent makes later getIntent calls return this newest intent instead of the one that
     * first launched the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        // handle the new intent
        setIntent(intent);

        // call the super class
        super.onNewIntent(intent);
    }

    /**
     * Builds a ReportRequest from the account's user id and the full logcat dump, then posts it to
     * api/Report/Error. If reading the log throws IOException, nothing is sent and no message is
     * shown.
     */
    public void ReportErrorRemotely() {

        AccountViewModel accountViewModel = MainViewModel.getInstance().getAccountViewModel();

        String userId = "";
        // The NON_REGISTERED user id is sent as Anonymous; any other id is sent as it is.
        if (accountViewModel.getUserId().equals("NON_REGISTERED")) {
            userId = "Anonymous";
        } else {
            userId = accountViewModel.getUserId();
        }

        final ReportRequest request = new ReportRequest();
        request.UserId = userId;
        request.Reason = String.format("Android Version %s (Error Report)", "1.3.5.4");

        try {
            // With -d, logcat dumps its buffer and exits, so readLine eventually returns null and
            // the loop ends.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line endings, so each line gets the platform separator back.
                log.append(line + System.getProperty("line.separator"));
            }

            request.Content = log.toString();
        } catch (IOException e) {
            return;
        }

        new HttpResultTask<Void>().
                setContent(request).
                setUrl("api/Report/Error").
                addCallback(new AsyncCallback<Void>() {
                    @Override
                    public void onSuccess(Object sender, Void result) {
                        // Uses ContextProvider's activity context instead of this activity,
                        // because onCreate and onResume point that context at the newest activity,
                        // which shows the message when the request finishes.
                        MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Report was sent successfully. Thanks!", new Style.Builder().setBackgroundColorValue(Color.rgb(0xff, 0xa5, 0x00)).build()).show();
                        super.onSuccess(sender, result);
                    }

                    @Override
                    public void onComplete(Object sender) {
                        super.onComplete(sender);
                    }
                }).
                execute();
    }

    /**
     * Runs first in onCreate and caps Crouton at three messages.
     */
    public void Init() {
        Crouton.setMaxCroutons(3);
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    protected void onPause() {
        activityVisible = false;
        // Model changes are handled only while resumed; onResume registers a
        // WeakPropertyChangeListener that wraps this activity.
        MainViewModel.getInstance().removePropertyChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        activityVisible = true;
        // Points shared code at the activity now in the foreground.
        ContextProvider.setContext(this);
        MainViewModel.getInstance().addPropertyChangeListener(new WeakPropertyChangeListener(this, MainViewModel.getInstance()));
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The focus is read before super handles the event, so the view that was focused when the
        // touch arrived is checked and recorded.
        final View v = getCurrentFocus();
        boolean ret = super.onTouchEvent(event);

        if (v instanceof MatchupEditText) {
            ((MatchupEditText) v).checkDimissKeyboard(event);
        }

        lastFocused = v;
        return ret;
    }

    @Override
    protected void onStart() {
        super.onStart();
        initBranchSDK();
    }

    /**
     * Called from onStart and paired with closeSession in onStop; being protected, subclasses can
     * override it.
     */
    protected void initBranchSDK() {
        Branch branch = Branch.getInstance(getApplicationContext());
        branch.initSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Branch.getInstance(getApplicationContext()).closeSession();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Init();
        ContextProvider.setContext(this);
        ActivityBase.OnCreate(this, savedInstanceState);
        // Passing null instead of savedInstanceState means the framework does not restore saved
        // fragments. The bundle still goes to OnCreate and later to onRestoreInstanceState.
        super.onCreate(null);

        // dont throw
        try {
            // Errors here are printed and swallowed so the activity still gets created.
            HolaHelper.Init(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // Only UP and MOVE touches count, and only when a non-webkit EditText has focus; the event
        // always goes on to super afterwards.
        if (v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Turns screen coordinates into the field's parent space. For example, with top 100
            // and the field drawn at screen y 180, a touch at raw y 150 gives 150+100-180 = 70,
            // which is above top, so the keyboard hides. Only y is compared, so taps beside the
            // field keep it open.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];

            if (y < v.getTop() || y > v.getBottom()) {
                hideKeyboard(this);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public void setHandler(IActivityHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (handler != null) {
            // putSerializable compiles here only because IActivityHandler is Serializable.
            outState.putSerializable("handler", handler);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // A handler set before this point, such as in a subclass's onCreate, wins. The key is
        // removed after it is read.
        if (handler == null && savedState.containsKey("handler")) {
            setHandler((IActivityHandler) savedState.getSerializable("handler"));
            savedState.remove("handler");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (handler != null) {
            // Runs after the framework has handled the result.
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // If the account view model is null, the press is ignored and pop is never called.
        // Otherwise the default back action runs only when pop returns false.
        if (MainViewModel.getInstance().getAccountViewModel() != null
                && !ServiceProvider.getInstance().getBackStackService().pop()) {
            super.onBackPressed();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Explicit intents that target this same activity class are silently dropped; intents with
        // no component always go through.
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(getClass().getName()))
            return;

        try {
            super.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing target shows a message instead of crashing; the fade transition is still
            // applied afterwards.
            MatchupCrouton.makeText(this, "A problem occurred. Please try again later.", Style.INFO).show();
        }

        if (this.fadeIn) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    public void runOnUi(Runnable runnable) {
        try {
            // runOnUiThread runs the runnable at once when already on the UI thread, so its
            // exceptions are caught here then, but not when it is posted.
            runOnUiThread(runnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void runOnUiDelayed(Runnable runnable, int delay) {
        try {
            // The delay is in milliseconds and the runnable is posted to the decor view; failures
            // such as a missing window are printed.
            getWindow().getDecorView().postDelayed(runnable, delay);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only isBusy events from MainViewModel are handled. The busy value is read from the model
        // rather than the event, and layouts without mainProgressBar are skipped.
        if (evt.getSource() == MainViewModel.getInstance()) {

            if (evt.getPropertyName().equals("isBusy")) {
                View progressBar = findViewById(R.id.mainProgressBar);
                if (progressBar != null)
                    progressBar.setVisibility(MainViewModel.getInstance().getIsBusy() ? View.VISIBLE : View.GONE);
            }
        }
    }

    public Object getCurrentDialog() {
        return currentDialog;
    }

    public void setCurrentDialog(Object currentDialog) {
        this.currentDialog = currentDialog;
    }

    /**
     * Returns the root view of the window that is on top: a MatchupDialog's window, a
     * DialogFragmentBase's dialog window, or the activity's own window when there is no dialog or
     * it is of another type. Returns null when a dialog fragment has no dialog yet or no decor
     * view exists.
     */
    public View getCurrentView() {
        View view = null;
        Object dialog = getCurrentDialog();
        Window window = null;
        if (dialog instanceof MatchupDialog) {
            MatchupDialog dlg = (MatchupDialog) dialog;
            window = dlg.getWindow();
        } else if (dialog instanceof DialogFragmentBase) {
            final Dialog dlg = ((DialogFragmentBase) dialog).getDialog();
            if (dlg != null)
                window = dlg.getWindow();
            else
                window = null;
        } else
            window = getWindow();

        return view = window == null || window.getDecorView() == null ? view : window.getDecorView().getRootView();
    }
}
