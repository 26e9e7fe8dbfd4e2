/*
 * Sends events, timings and screen views through a Google Analytics Tracker that is created only
 * in onApplicationCreated. Until then mTracker is null, so every method except the two lifecycle
 * hooks throws a NullPointerException. All events use the fixed category "General". The tracker's
 * settings come from the R.xml.global_tracker resource.
 */
package net.wellevo.matchup.analytics.providers;

import android.app.Activity;
import android.app.Application;
import android.location.Location;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.wellevo.matchup.analytics.IAnalyticsAgent;
import net.wellevo.matchup.common.R;

/**
 * The analytics agent that calls into Google analytics framework
 */
public class GoogleAnalyticsAgent implements IAnalyticsAgent {

	// The Analytics singleton.
	private GoogleAnalytics mAnalytics;

	// The Tracker used to send hits.
	private Tracker mTracker;


	/**
	 * Both fields stay null until onApplicationCreated assigns them.
	 */
	public GoogleAnalyticsAgent() {
	}

	@Override
	public void sendEvent( final String eventName ) {
		// Event with category "General" and the event name as its action.
		mTracker.send( new HitBuilders.EventBuilder( "General", eventName ).build() );
	}

	@Override
	public void sendTimedEvent( String eventName, long interval ) {
		// Timing hit with category "General"; Google Analytics reads the timing value as
		// milliseconds.
		mTracker.send( new HitBuilders.TimingBuilder( "General", eventName, interval ).build() );
	}

	@Override
	public void sendEvent( String eventName, Map<String, Object> params ) {
		Map<String, String> stringParams = new HashMap<>();
		// Values are stringified, with null becoming "null"; a null params map throws.
		for( String key : params.keySet() ) {
			stringParams.put( key, String.valueOf( params.get( key ) ) );
		}

		// setAll adds each key to this hit as a raw hit parameter.
		mTracker.send( new HitBuilders.EventBuilder( "General", eventName ).setAll( stringParams ).build() );
	}

	@Override
	public void setScreenName( String screenName ) {
		// The screen name stays on the tracker and is attached to later hits, then a screen view
		// hit is sent for it.
		mTracker.setScreenName( screenName );
		mTracker.send( new HitBuilders.ScreenViewBuilder().build() );
	}

	@Override
	public void setUserId( String userId ) {
		// "&uid" is the Analytics user ID field; the device's default language is set on the
		// tracker each time too.
		mTracker.set( "&uid", userId );
		mTracker.setLanguage( Locale.getDefault().getLanguage() );
	}

	@Override
	public void setAge( int age ) {
		// Sets a custom "Age" field on the tracker that is sent with later hits.
		mTracker.set( "Age", String.valueOf( age ) );
	}

	@Override
	public void setLocation( double latitude, double longitude, float horizontalAccuracy, float verticalAccuracy ) {
		// The Location exists only to format the coordinates through its toString output.
		Location targetLocation = new Location( "" );//provider name is unnecessary
		targetLocation.setLatitude( latitude );
		targetLocation.setLongitude( longitude );
		mTracker.setLocation( targetLocation.toString() );
	}

	@Override
	public void clearLocation() {
		// Setting null removes the location from later hits.
		mTracker.setLocation( null );
	}

	@Override
	public void onActivityCreated( Activity activity ) {
	}

	@Override
	public void onApplicationCreated( Application application ) {
		mAnalytics = GoogleAnalytics.getInstance( application );
		// Hits are dispatched locally every 1800 seconds.
		mAnalytics.setLocalDispatchPeriod( 1800 );

		mTracker = mAnalytics.newTracker( R.xml.global_tracker );
		// Enables uncaught-exception reporting and automatic screen tracking of activities.
		mTracker.enableExceptionReporting( true );
		mTracker.enableAutoActivityTracking( true );
	}
}
