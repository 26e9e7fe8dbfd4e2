/*
 * Common contract for every analytics provider and for the multiplexer that fans calls out to
 * them. It covers plain events, events with parameters, timed events, user properties, location
 * and lifecycle hooks.
 */
package net.wellevo.matchup.analytics;

import android.app.Activity;
import android.app.Application;

import java.util.Map;

/**
 * The standard interface for a generic Analytics Agent
 */
public interface IAnalyticsAgent {

	void sendEvent( String eventName );

	/**
	 * Providers treat interval differently: Google sends it as a timing value, while Appsee and
	 * Flurry attach it as a "value" parameter.
	 */
	void sendTimedEvent( String eventName, long interval );

	void sendEvent( String eventName, Map<String, Object> params );

	void setScreenName( String screenName );

	void setUserId( String userId );

	void setAge( int age );

	void setLocation( double latitude, double longitude, float horizontalAccuracy, float verticalAccuracy );

	void clearLocation();

	void onActivityCreated( Activity activity );

	void onApplicationCreated( Application application );
}
