/*
 * Fans each analytics call out to every provider agent in a list that the private constructor
 * fills with a Google agent and then an Appsee agent. The instance is a lazily created singleton
 * reached through getInstance. Each interface method wraps its arguments in an anonymous Action
 * and hands it to call, which runs it against each agent in list order. A provider that throws is
 * logged and skipped, so the others still get the call. The Google agent builds its tracker only
 * in onApplicationCreated, so calls before that fail inside that agent and are only logged.
 */
package net.wellevo.matchup.analytics;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.wellevo.matchup.analytics.providers.AppseeAnalyticsAgent;
import net.wellevo.matchup.analytics.providers.GoogleAnalyticsAgent;
import net.wellevo.matchup.common.Action;

/**
 * The agent that multiplexes calls to available analytics frameworks
 */
public class AnalyticsAgent implements IAnalyticsAgent {

	/**
	 * Log tag for exceptions that call swallows.
	 */
	private static final String TAG = AnalyticsAgent.class.getSimpleName();

	/**
	 * Insertion order here is the order in which every call reaches the providers.
	 */
	List<IAnalyticsAgent> analyticsAgentList = new ArrayList<>();

	/**
	 * Holder idiom: the JVM initializes this nested class, and so creates the single instance,
	 * only on the first getInstance call.
	 */
	private static class InstanceHolder {
		public static AnalyticsAgent instance = new AnalyticsAgent();
	}

	/**
	 * Registers the Google agent first and the Appsee agent second, fixing their dispatch order.
	 */
	private AnalyticsAgent() {
		analyticsAgentList.add( new GoogleAnalyticsAgent() );
		analyticsAgentList.add( new AppseeAnalyticsAgent() );
	}

	public static AnalyticsAgent getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Perform the action against all active agents
	 *
	 * @param action the action to perform
	 */
	public void call( Action<IAnalyticsAgent> action ) {
		for( IAnalyticsAgent agent : analyticsAgentList ) {
			// Any Exception from one agent is logged with Log.w and not rethrown, so later agents
			// in the list still run; Errors are not caught.
			try {
				action.perform( agent );
			}
			catch( Exception ex ) {
				Log.w( TAG, ex );
			}
		}
	}

	@Override
	public void sendEvent( final String eventName ) {
		// Parameters are final so the anonymous Action can capture them; every method below
		// forwards its arguments in the same way.
		call( new Action<IAnalyticsAgent>() {
			@Override
			public void perform( IAnalyticsAgent agent ) {
				agent.sendEvent( eventName );
			}
		} );
	}

	@Override
	public void sendTimedEvent( final String eventName, final long interval ) {
		call( new Action<IAnalyticsAgent>() {
			@Override
			public void perform( IAnalyticsAgent agent ) {
				agent.sendTimedEvent( eventName, interval );
			}
		} );
	}

	@Override
	public void sendEvent( final String eventName, final Map<String, Object> params ) {
		call( new Action<IAnalyticsAgent>() {
			@Override
			public void perform( IAnalyticsAgent agent ) {
				agent.sendEvent( eventName, params );
			}
		} );
	}

	@Override
	public void setScreenName( final String screenName ) {
		call( new Action<IAnalyticsAgent>() {
			@Override
			public void perform( IAnalyticsAgent agent ) {
				agent.setScreenName( screenName );
			}
		} );
	}

	@Override
	public void setUserId( final String userId ) {
		call( new Action<IAnalyticsAgent>() {
			@Override
			public void perform( IAnalyticsAgent agent ) {
				agent.setUserId( userId );
			}
		} );
	}

	@Override
	public void setAge( final int age ) {
		call( new Action<IAnalyticsAgent>() {
			@Override
			public void perform( IAnalyticsAgent agent ) {
				agent.setAge( age );
			}
		} );
	}

	@Override
	public void setLocation( final double latitude, final double longitude, final float horizontalAccuracy, final float verticalAccuracy ) {
		call( new Action<IAnalyticsAgent>() {
			@Override
			public void perform( IAnalyticsAgent agent ) {
				agent.setLocation( latitude, longitude, horizontalAccuracy, verticalAccuracy );
			}
		} );
	}

	@Override
	public void clearLocation() {
		call( new Action<IAnalyticsAgent>() {
			@Override
			public void perform( IAnalyticsAgent agent ) {
				agent.clearLocation();
			}
		} );
	}

	@Override
	public void onActivityCreated( final Activity activity ) {
		call( new Action<IAnalyticsAgent>() {
			@Override
			public void perform( IAnalyticsAgent agent ) {
				agent.onActivityCreated( activity );
			}
		} );
	}

	@Override
	public void onApplicationCreated( final Application application ) {
		call( new Action<IAnalyticsAgent>() {
			@Override
			public void perform( IAnalyticsAgent agent ) {
				agent.onApplicationCreated( application );
			}
		} );
	}
}
