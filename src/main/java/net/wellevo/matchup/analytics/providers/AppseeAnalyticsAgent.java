/*
 * Forwards each call to the static Appsee API and keeps no state of its own. Recording starts in
 * onActivityCreated with a key read from a string resource.
 */
package net.wellevo.matchup.analytics.providers;

import android.app.Activity;
import android.app.Application;

import com.appsee.Appsee;

import java.util.HashMap;
import java.util.Map;

import net.wellevo.matchup.analytics.IAnalyticsAgent;
import net.wellevo.matchup.common.R;

/**
 * The analytics agent that calls into Appsee Analytics framework
 */
public class AppseeAnalyticsAgent implements IAnalyticsAgent {

	@Override
	public void sendEvent( String eventName ) {
		Appsee.addEvent( eventName );
	}

	@Override
	public void sendTimedEvent( String eventName, long interval ) {
		Map<String, Object> properties = new HashMap<>();
		// Stored as a boxed Long under the "value" key, e.g. interval 1500 gives {"value": 1500L}.
		properties.put( "value", interval );

		Appsee.addEvent( eventName, properties );
	}

	@Override
	public void sendEvent( String eventName, Map<String, Object> params ) {
		Appsee.addEvent( eventName, params );
	}

	@Override
	public void setScreenName( String screenName ) {
		Appsee.startScreen( screenName );
	}

	@Override
	public void setUserId( String userId ) {
		Appsee.setUserId( userId );
	}

	/**
	 * Intentionally does nothing: age is not forwarded to Appsee.
	 */
	@Override
	public void setAge( int age ) {
	}

	@Override
	public void setLocation( double latitude, double longitude, float horizontalAccuracy, float verticalAccuracy ) {
		// Only the coordinates are passed; both accuracy arguments are ignored and replaced with
		// 0.
		Appsee.setLocation( latitude, longitude, 0, 0 );
	}

	@Override
	public void clearLocation() {
		// Clearing sends coordinates 0,0 through setLocation instead of a dedicated clear call.
		setLocation( 0, 0, 0, 0 );
	}

	@Override
	public void onActivityCreated( Activity activity ) {
		// Runs on each activity creation, reading the key from that activity's resources.
		Appsee.start( activity.getResources().getString( R.string.appsee_apikey ) );
	}

	@Override
	public void onApplicationCreated( Application application ) {
	}
}
