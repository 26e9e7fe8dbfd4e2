/*
 * Acts as a launch gate that makes sure camera, microphone and both storage permissions are held
 * before moving on. When all four are already granted it proceeds at once. Otherwise it requests
 * them through Dexter on a background executor, combining a listener that proceeds only when every
 * permission is granted with a Snackbar listener for denials. Proceeding opens the intro if it was
 * never finished, or the main screen otherwise, and then closes this activity.
 */
package net.wellevo.matchup.common.video;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.ViewGroup;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;

import java.util.List;

import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class LaunchVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All four checks must pass; a single missing permission sends the flow to the request
        // path below.
        if (ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(),
                            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            onPermissionsComplete();
        } else {
            // The snackbar and the request are built in doInBackground on
            // ThreadHelper.ExecutorPolicy. They target whatever activity
            // ContextProvider.getActivityContext() returns, rather than referring to this activity
            // directly.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // When any permission is denied, this listener shows the camera_needed_message
                    // text on that activity's decor view, with a settings button that opens the
                    // app settings.
                    SnackbarOnAnyDeniedMultiplePermissionsListener snackbarPermissionListener =
                            SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with((ViewGroup) ContextProvider.getActivityContext()
                                    .getWindow()
                                    .getDecorView(), net.wellevo.matchup.common.R.string.camera_needed_message)
                                .withOpenSettingsButton(net.wellevo.matchup.common.R.string.settings)
                                .withCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onShown(Snackbar snackbar) {
                                        // Event handler for when the given Snackbar is visible
                                    }

                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        // Event handler for when the given Snackbar has been dismissed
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
                                    // A partial grant does nothing here, so the activity stays
                                    // open and does not move on until every permission is granted.
                                    if (report.areAllPermissionsGranted()) {
                                        onPermissionsComplete();
                                    }
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                               PermissionToken token) {
                                    // Continues the request straight away instead of first showing
                                    // a custom rationale.
                                    token.continuePermissionRequest();
                                }

                            }, snackbarPermissionListener))
                            .check();

                    return null;
                }
            }.executeOnExecutor(ThreadHelper.ExecutorPolicy);
        }
    }

    private void onPermissionsComplete() {
        // IntroActivity.onAgreeToTerms sets this flag, so once the terms are accepted, later
        // launches go straight to the main screen.
        if (!ServiceProvider.getInstance().getSharedPreferencesService().getIntroFinished()) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

        // Finishing removes this gate from the back stack, so Back from the next screen does not
        // return to it.
        finish();
    }
}
