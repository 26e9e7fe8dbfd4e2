/*
 * Registers the device for GCM push and keeps the registration id in a per-user SharedPreferences
 * file. Init checks Play Services on the UI thread, then registers on a background thread when no
 * usable id is stored. An id older than about a week counts as missing. Registration posts the id
 * to api/Notifications/Register and stores it only after that call succeeds. unregisterInBackend
 * reverses this through api/Notifications/Unregister.
 */
package net.wellevo.matchup.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Date;

import net.wellevo.matchup.helpers.date.DateHelper;
import net.wellevo.matchup.helpers.date.TimeUnit;
import net.wellevo.matchup.helpers.date.Timespan;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuationWithRetVal;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.RetrieveHttpResultTask;
import net.wellevo.matchup.models.PushNotificationRegistrationRequest;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class PushNotificationsService extends ServiceBase {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    static final String TAG = "Push Notifications";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_LASTREG_DATE = "registration_date";

    private boolean mSupportsPlayServices;

    GoogleCloudMessaging gcm;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Writes the id together with the current time, which getRegistrationId uses to expire it;
     * storing an empty id also resets that time.
     */
    public static void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putLong(PROPERTY_LASTREG_DATE, new Date().getTime());
        editor.commit();
    }

    /**
     * The file name includes the current user id, so each account keeps its own registration; an
     * activity context must be present here.
     */
    private static SharedPreferences getGCMPreferences() {
        return ContextProvider.getActivityContext()
                .getSharedPreferences(
                        ("Account_" + ServiceProvider.getInstance().getUserId()),
                        Context.MODE_PRIVATE);
    }

    @Override
    public void Finalize() {

    }

    @Override
    public void Init() {

        ContextProvider.getActivityContext().runOnUi(new Runnable() {
            @Override
            public void run() {
                // Play Services is checked on the UI thread, while registration runs on the serial
                // AsyncTask executor because it blocks on network calls and sleeps.
                mSupportsPlayServices = checkPlayServices();

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {

                        if (mSupportsPlayServices) {
                            String regid = getRegistrationId();

                            if (regid == null || regid.isEmpty()) {

                                registerInBackend();
                            }
                        }

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        });
    }

    private void registerInBackend() {

        final String finalRegid;

        String regid = null;

        if (gcm == null)
            gcm = GoogleCloudMessaging.getInstance(ContextProvider.getActivityContext());

        // Up to three attempts are made; an IOException abandons registration entirely, while an
        // interruption counts as a used attempt.
        int retries = 0;

        while (retries < 3 && regid == null) {

            try {
                regid = gcm.register(SENDER_ID);

                // The ten-second sleep follows every call, including a successful one, so even a
                // first-try success waits ten seconds before the request goes out.
                Thread.sleep(10000);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            retries++;
        }

        if (regid != null) {

            finalRegid = regid;

            PushNotificationRegistrationRequest req =
                    new PushNotificationRegistrationRequest();

            req.DevicePlatform = "Android";
            req.DeviceToken = regid;

            // The id is stored only in onSuccess; if the request fails nothing is stored, so the
            // next Init finds no id and registers again.
            new HttpResultTask<PushNotificationRegistrationRequest>()
                    .setResultJsonType(String.class)
                    .setContent(req)
                    .setContext(this)
                    .setAffectsProgress(false)
                    .setHasAuthorization(true)
                    .setUrl("api/Notifications/Register")
                    .addCallback(new AsyncCallback<String>() {

                        @Override
                        public void onSuccess(Object context, String obj) {
                            storeRegistrationId(finalRegid);

                            super.onSuccess(context, obj);
                        }
                    })
                    .execute();
        }
    }

    public RetrieveHttpResultTask<PushNotificationRegistrationRequest, Void, Void> unregisterInBackend() {

        String regid = getRegistrationId();

        // An empty id, meaning none stored or an expired one, returns null and sends no request.
        if (regid.isEmpty())
            return null;

        if (gcm == null)
            gcm = GoogleCloudMessaging.getInstance(ContextProvider.getActivityContext());

        PushNotificationRegistrationRequest req =
                new PushNotificationRegistrationRequest();

        req.DevicePlatform = "Android";
        req.DeviceToken = regid;

        return new HttpResultTask<PushNotificationRegistrationRequest>()
                .setContent(req)
                .setHasAuthorization(true)
                .setUrl("api/Notifications/Unregister")
                .setAffectsProgress(true)
                .continueWith(new AsyncContinuationWithRetVal<Void, Void>() {

                    // Runs as the continuation of the unregister request: it unregisters from GCM
                    // and then clears the stored id; a GCM IOException leaves the stored id in
                    // place.
                    @Override
                    public Void continueWith(Object context, Void obj) {

                        try {
                            gcm.unregister();

                            storeRegistrationId("");

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        return super.continueWith(context, obj);
                    }
                }).execute();
    }

    /**
     * Returns the stored id, or an empty string when none is stored or it has expired.
     */
    private String getRegistrationId() {

        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");

            registrationId = "";
        } else {

            long lastRegDateLong = prefs.getLong(PROPERTY_LASTREG_DATE, 0L);
            Date lastRegDate = new Date(lastRegDateLong);

            // For example, a registration 5 days old gives Days with Amount 5 and is kept; one 8
            // days old gives Amount 8 and is cleared, as is any age measured in Months.
            Timespan amountOfTime = DateHelper.getAmountOfTimeUtc(lastRegDate);

            // A registration older than about a week is treated as expired
            if (amountOfTime.Unit == TimeUnit.Months || (amountOfTime.Unit == TimeUnit.Days && amountOfTime.Amount > 6)) {
                Log.i(TAG, "App registration too old.");

                registrationId = "";
            }
        }

        return registrationId;
    }

    /**
     * Returns false when no activity context is available, as well as when Play Services reports
     * anything other than SUCCESS.
     */
    private boolean checkPlayServices() {
        boolean playServicesSupported = false;

        if(ContextProvider.getActivityContext() != null) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ContextProvider.getActivityContext());

            if (resultCode == ConnectionResult.SUCCESS) {
                playServicesSupported = true;
            }
        }

        return playServicesSupported;
    }
}
