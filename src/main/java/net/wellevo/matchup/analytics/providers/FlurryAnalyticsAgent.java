/*
 * Maps each call to the static FlurryAgent API. Flurry event parameters are string maps, so every
 * value is converted with String.valueOf first. Setup happens in onApplicationCreated and nothing
 * is done per activity.
 */
package net.wellevo.matchup.analytics.providers;

import android.app.Activity;
import android.app.Application;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import net.wellevo.matchup.analytics.IAnalyticsAgent;

/**
 * The analytics agent that calls into Flurry analytics framework
 */
public class FlurryAnalyticsAgent implements IAnalyticsAgent {

	@Override
	public void sendEvent( String eventName ) {
		FlurryAgent.logEvent( eventName );
	}

	@Override
	public void sendTimedEvent( String eventName, long interval ) {
		Map<String, String> properties = new HashMap<>();
		// The long becomes its decimal text, e.g. 1500 gives "1500".
		properties.put( "value", String.valueOf( interval ) );
		FlurryAgent.logEvent( eventName, properties );
	}

	@Override
	public void sendEvent( String eventName, Map<String, Object> params ) {
		Map<String, String> stringParams = new HashMap<>();
		// A null params map throws here, and a null value becomes the text "null".
		for( String key : params.keySet() ) {
			stringParams.put( key, String.valueOf( params.get( key ) ) );
		}
		FlurryAgent.logEvent( eventName, stringParams );
	}

	@Override
	public void setScreenName( String screenName ) {
		// A screen change is logged as a plain event whose name is the screen name.
		sendEvent( screenName );
	}

	@Override
	public void setUserId( String userId ) {
		FlurryAgent.setUserId( userId );
	}

	@Override
	public void setAge( int age ) {
		FlurryAgent.setAge( age );
	}

	@Override
	public void setLocation( double latitude, double longitude, float horizontalAccuracy, float verticalAccuracy ) {
		// Coordinates are narrowed from double to float, which loses precision; both accuracy
		// arguments are ignored.
		FlurryAgent.setLocation( (float) latitude, (float) longitude );
	}

	@Override
	public void clearLocation() {
		FlurryAgent.clearLocation();
	}

	@Override
	public void onActivityCreated( Activity activity ) {
	}

	@Override
	public void onApplicationCreated( Application application ) {
		// Logging is enabled before init and uncaught-exception capture is set after it.
		FlurryAgent.setLogEnabled( true );
		FlurryAgent.init( application, "YOUR_FLURRY_API_KEY" );
		FlurryAgent.setCaptureUncaughtExceptions( true );
	}
}
