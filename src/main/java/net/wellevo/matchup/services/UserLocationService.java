/*
 * Tracks the device location, keeps the account's stored location in sync with a server endpoint,
 * and asks the user for location permissions and settings when they are missing. Init hands
 * InitLocationManager to the UI thread, which builds one LocationManager and listener, obtains
 * permissions through Dexter if needed, and then registers network and GPS updates. Each fix
 * becomes a "POINT(lon lat)" string that is uploaded only when it is far enough from the location
 * held by AccountViewModel, and that view model is updated after each upload.
 * requestEnableLocation checks settings through Google Play services, and the nested Handler takes
 * the settings dialog's result to retry permissions and refresh the nearby filter.
 */
package net.wellevo.matchup.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.ViewGroup;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;

import java.util.List;
import java.util.Locale;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.helpers.LocationHelper;
import net.wellevo.matchup.http.apache.AsyncContinuationWithRetVal;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.interfaces.IActivityHandler;
import net.wellevo.matchup.viewmodels.AccountViewModel;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.NearbyFilterViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class UserLocationService extends ServiceBase implements ResultCallback<LocationSettingsResult>
{
	//region Statics
    private static final int REQUEST_LOCATION_REQUEST_CODE = 1928;

	public static String LocationToString(Location location)
	{
		if (location == null)
			return null;

		// Longitude comes first, as in a WKT point, and Locale.US keeps the decimal separator a
		// period in every locale, so longitude 13.4 and latitude 52.5 give "POINT(13.400000
		// 52.500000)".
		return String.format(Locale.US, "POINT(%f %f)", location.getLongitude(), location.getLatitude());
	}

	/**
	 * Called from the location listener with an already formatted point string; null input does
	 * nothing.
	 */
	protected static void handleNewLocation(final String location)
	{
		if (location != null)
		{
            AccountViewModel accountViewModel = MainViewModel.getInstance().getAccountViewModel();
			final String lastLocation = accountViewModel == null ? null : accountViewModel.getLocation();

			// The negated comparison uploads when no location is stored, when the distance is 200
			// or more, or when GetDistance yields NaN, since NaN < 200 is false; a distance of 150
			// is skipped and 250 is sent.
			if (lastLocation == null ||
					!(LocationHelper.GetDistance(lastLocation, location) < 200.0f))
			{
                UpdateLocationOnServer(location, null);
			}
		}
	}

	/**
	 * Sends the point string as the content of an authorized request that does not affect
	 * progress; a given continuation is invoked immediately with null arguments when location is
	 * null, otherwise from the request's own continuation.
	 */
	public static void UpdateLocationOnServer(final String location, final AsyncContinuationWithRetVal<Void, Void> continuation)
	{
        if (location == null)
        {
            if (continuation != null)
            {
                continuation.continueWith(null, null);
            }
            return;
        }

        new HttpResultTask<Void>()
                .setAffectsProgress(false)
                .setContent(location)
                .setHasAuthorization(true)
                .setUrl("api/Account/UpdateUserState")
                .continueWith(new AsyncContinuationWithRetVal<Void, Void>() {
                    @Override
                    public Void continueWith(Object context, Void param) {
                        // Stores the uploaded point on the account view model so that later
                        // distance checks compare against it, then forwards context and result to
                        // the caller's continuation.
                        AccountViewModel accountViewModel = MainViewModel.getInstance().getAccountViewModel();
                        if (accountViewModel != null && location != null)
                        {
                            accountViewModel.setLocation(location);
                        }
                        if (continuation != null)
                        {
                            continuation.continueWith(context, param);
                        }
                        return param;
                    }
                }).execute();
	}
	//endregion

	private LocationListener _locationListener;
    /**
     * Created once by InitLocationManager together with _locationListener; both stay null when the
     * system returns no location service.
     */
    private LocationManager _locationManager;
	/**
	 * Built and connected lazily by requestEnableLocation and reused for later settings checks.
	 */
	private GoogleApiClient googleApiClient;

    /**
     * Lazily initialises with the application context, which also runs the permission flow in
     * InitLocationManager; the result can still be null if the system provides no location
     * service.
     */
    public synchronized LocationManager getLocationManagerInstance()
    {
        if (_locationManager == null)
            InitLocationManager(ContextProvider.getApplicationContext());

        return _locationManager;
    }

    /**
     * Synchronized so that the manager and listener are created only once even when Init and
     * getLocationManagerInstance are called from different threads.
     */
    public synchronized void InitLocationManager(Context context)
    {
        if (_locationManager == null)
        {
            _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (_locationManager == null)
                return;

			final Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);

            // Every non-null fix is converted to a point string and passed to handleNewLocation;
            // provider enable, disable and status events are ignored.
            _locationListener = new LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    if (location != null)
                        handleNewLocation(LocationToString(location));
                }

                @Override
                public void onProviderEnabled(String provider)
                {

                }

                @Override
                public void onProviderDisabled(String provider)
                {

                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras)
                {

                }
            };
        }

        // This check runs on every call, even when the manager already existed; both fine and
        // coarse permission must be granted to skip the request.
        if (ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Shows a message with a settings button if any permission is denied, and is combined
            // below with the listener that acts on a full grant.
            SnackbarOnAnyDeniedMultiplePermissionsListener snackbarPermissionListener =
                    SnackbarOnAnyDeniedMultiplePermissionsListener.Builder
                            .with((ViewGroup) ContextProvider.getActivityContext().getWindow().getDecorView(),
                                    R.string.location_needed_message)
                            .withOpenSettingsButton(R.string.settings)
                            .withCallback(new Snackbar.Callback() {
                                @Override
                                public void onShown(Snackbar snackbar) {
                                    // Event handler for when the given Snackbar is visible
                                }

                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    // Event handler for when the given Snackbar has been dismissed
                                }
                            }).build();

            // The Dexter request is started on a background executor; updates are registered and
            // the nearby filter refreshed only when all permissions are granted, so a denial
            // leaves no updates registered.
            new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					Dexter.withActivity(ContextProvider.getActivityContext())
							.withPermissions(
									Manifest.permission.ACCESS_COARSE_LOCATION,
									Manifest.permission.ACCESS_FINE_LOCATION)
							.withListener(new CompositeMultiplePermissionsListener(new MultiplePermissionsListener()
							{
								@Override public void onPermissionsChecked(MultiplePermissionsReport report)
								{
									if (report.areAllPermissionsGranted())
									{
										onInitLocationManagerPermissionComplete();

										MainViewModel.getInstance().getnearbyFilterViewModel().Refresh();
									}
								}

								@Override
								public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token)
								{
									// Continues the request without showing a custom rationale
									// first.
									token.continuePermissionRequest();
								}
							}, snackbarPermissionListener)).check();
					return null;
				}
			}.executeOnExecutor(ThreadHelper.ExecutorPolicy);
        }
        else
        {
            onInitLocationManagerPermissionComplete();
        }
    }

    /**
     * Expects _locationManager to be set; each provider is registered in its own try block, so an
     * exception from one still lets the other register.
     */
    private void onInitLocationManagerPermissionComplete() {
        try
        {
            if (_locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                // Asks for updates at most every 300 ms and only after 200 m of movement, all
                // delivered to the shared listener.
                _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300, 200.0f, _locationListener);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            if (_locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
                _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300, 200.0f, _locationListener);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Pushes the cached location right away when any provider is enabled, without waiting for
        // the first listener callback.
        if (isEnabled())
        {
            UpdateLocationOnServerIfChanged();
        }
    }

    /**
     * Users whose id is "NON_REGISTERED" never upload from here.
     */
    private void UpdateLocationOnServerIfChanged()
	{
		final AccountViewModel accountViewModel = MainViewModel.getInstance().getAccountViewModel();

		if (!accountViewModel.getUserId().equals("NON_REGISTERED"))
		{
			final String lastKnownLocation = accountViewModel.getLocation();
			final String currentLocation = getLastKnownLocation();
			float dist = LocationHelper.GetDistance(lastKnownLocation, currentLocation);
			// A NaN distance triggers an upload; unlike handleNewLocation, a distance of exactly
			// 200 does not.
			if (Float.isNaN(dist) || dist > 200.0f)
			{
                UpdateLocationOnServer(currentLocation, null);
			}
		}
	}

	/**
	 * Returns null without a location manager, without either permission, or when neither provider
	 * has a cached fix; one granted permission is enough here.
	 */
	public String getLastKnownLocation()
	{
		String lastKnownLocation = null;
		if (getLocationManagerInstance() != null &&
			(ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
						 ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{
			Location gpsLocation = getLocationManagerInstance().getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location networkLocation = getLocationManagerInstance().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// Location accuracy is a radius, so the smaller value wins: GPS at 15 against network
			// at 40 picks GPS, and a tie picks network.
			if (gpsLocation == null)
				lastKnownLocation = LocationToString(networkLocation);
			else if (networkLocation == null)
				lastKnownLocation = LocationToString(gpsLocation);
			else if (gpsLocation.getAccuracy() < networkLocation.getAccuracy())
				lastKnownLocation = LocationToString(gpsLocation);
			else
				lastKnownLocation = LocationToString(networkLocation);
		}

		return lastKnownLocation;
	}

	/**
	 * Does nothing when no activity is available; otherwise initialisation runs on the UI thread.
	 */
	@Override
    public void Init()
    {
		final ActivityBase context = ContextProvider.getActivityContext();

		if (context != null)
		{
			context.runOnUi(new Runnable()
			{
				@Override public void run() { InitLocationManager(context); }
			});
		}
    }

    /**
     * Removes the listener on the UI thread using the manager captured here; nothing is removed
     * when the manager was never created, no location permission is held, or no activity is
     * available.
     */
    @Override
    public void Finalize()
    {
        final LocationManager locationManager = _locationManager;

        if (locationManager != null &&
            (ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(ContextProvider.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        {
			final ActivityBase context = ContextProvider.getActivityContext();

			if (context != null)
			{
				context.runOnUi(new Runnable() {
					@Override public void run() { locationManager.removeUpdates(_locationListener); }
				});
			}
        }
    }

	/**
	 * Return true if the GPS or network provider is enabled
	 */
	public boolean isEnabled()
	{
		// May lazily create the manager and start the permission flow; either provider being
		// enabled is enough.
		LocationManager locationManager = getLocationManagerInstance();
		return (locationManager != null
				&& (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
	}

	/**
	 * Request user to enable location settings
	 */
	public void requestEnableLocation()
	{
		// The client is built with the application context and connected once, and the settings
		// check below is issued right after connect.
		if (googleApiClient == null)
		{
			googleApiClient = new GoogleApiClient.Builder(ContextProvider.getApplicationContext())
					.addApi(LocationServices.API).build();
			googleApiClient.connect();
		}

		// The check is made against a high-accuracy request, setAlwaysShow keeps the resolution
		// dialog offered, and the outcome arrives in onResult.
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
		result.setResultCallback(this);
	}

	/**
	 * Only RESOLUTION_REQUIRED leads to any action; success and unavailable settings changes end
	 * here.
	 */
	@Override
	public void onResult(LocationSettingsResult result)
	{
		final Status status = result.getStatus();

		result.getLocationSettingsStates();

		switch (status.getStatusCode())
		{
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				// Location settings are not satisfied. But could be fixed by showing the user a dialog.
				try {
					// Show the dialog by calling startResolutionForResult(),
					// and check the result in onActivityResult().
					ActivityBase activity = ContextProvider.getActivityContext();
					// The Handler is installed before the dialog starts so that it is in place
					// when the activity receives the result for REQUEST_LOCATION_REQUEST_CODE.
					activity.setHandler(new Handler());
					status.startResolutionForResult(ContextProvider.getActivityContext(), REQUEST_LOCATION_REQUEST_CODE);
				} catch (IntentSender.SendIntentException e) {
					// Ignore the error.
				}
				break;
			case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
			case LocationSettingsStatusCodes.SUCCESS:
				break;
		}
	}

	/**
	 * Continues after the settings dialog: with location enabled it obtains permissions if needed
	 * and refreshes the nearby filter, otherwise it ends the filter's initialising state.
	 */
	public static class Handler implements IActivityHandler
	{
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// Results for any other request code are ignored.
			if (requestCode == REQUEST_LOCATION_REQUEST_CODE)
			{
				final NearbyFilterViewModel filterViewModel = MainViewModel.getInstance().getnearbyFilterViewModel();
				final UserLocationService userLocationService = ServiceProvider.getInstance().getUserLocationService();

				if (userLocationService.isEnabled())
				{
					// Unlike InitLocationManager's check, this path needs both permissions to skip
					// the request; otherwise the same Dexter request runs on a background
					// executor.
					if (ActivityCompat.checkSelfPermission(
							ContextProvider.getApplicationContext(),
							Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(
							ContextProvider.getApplicationContext(),
							Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					{
						onHandleComplete(userLocationService);
					}
					else
					{
						new AsyncTask<Void, Void, Void>()
						{
							@Override
							protected Void doInBackground(Void... params)
							{
								SnackbarOnAnyDeniedMultiplePermissionsListener snackbarPermissionListener =
										SnackbarOnAnyDeniedMultiplePermissionsListener.Builder
												.with((ViewGroup) ContextProvider.getActivityContext().getWindow().getDecorView(),
														R.string.location_needed_message)
												.withOpenSettingsButton(R.string.settings)
												.withCallback(new Snackbar.Callback()
												{
													@Override
													public void onShown(Snackbar snackbar)
													{
														// Event handler for when the given Snackbar is visible
													}

													@Override
													public void onDismissed(Snackbar snackbar, int event)
													{
														// Event handler for when the given Snackbar has been dismissed
													}
												}).build();

								Dexter.withActivity(ContextProvider.getActivityContext())
									.withPermissions(
											Manifest.permission.ACCESS_COARSE_LOCATION,
											Manifest.permission.ACCESS_FINE_LOCATION)
									.withListener(new CompositeMultiplePermissionsListener(new MultiplePermissionsListener()
									{
										@Override public void onPermissionsChecked(MultiplePermissionsReport report)
										{
											// Only a full grant refreshes; on a denial the
											// snackbar from the composite listener is the only
											// response.
											if (report.areAllPermissionsGranted())
												onHandleComplete(userLocationService);
										}

										@Override
										public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
												PermissionToken token)
										{
											token.continuePermissionRequest();
										}
									}, snackbarPermissionListener)).check();

								return null;
							}
						}.executeOnExecutor(ThreadHelper.ExecutorPolicy);
					}
				}
				else
				{
					// Location is still disabled, so isInitializing is fired as false on the
					// filter's init task to end its initialising state.
					filterViewModel.getInitTask().getTaskState().firePropertyChange("isInitializing", ViewModelBase.OLD_VALUE, false);
				}
			}
		}

		/**
		 * Without a cached GPS fix the refresh is deferred by 3000 on the UI thread; with one it
		 * runs at once.
		 */
		private void onHandleComplete(UserLocationService userLocationService)
		{
			if (userLocationService.getLocationManagerInstance().getLastKnownLocation(LocationManager.GPS_PROVIDER) == null)
			{
				ContextProvider.getActivityContext().runOnUiDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						MainViewModel.getInstance().getnearbyFilterViewModel().Refresh();
					}
				}, 3000);
			}
			else
			{
				MainViewModel.getInstance().getnearbyFilterViewModel().Refresh();
			}
		}
	}
}
