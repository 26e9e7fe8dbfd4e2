/*
 * Publishes and blurs gossip through the server's Gossip endpoints, passing the caller's
 * continuation on to each request task.
 */
package net.wellevo.matchup.commands;

import android.util.Log;

import net.wellevo.matchup.data.AddGossipRequest;
import net.wellevo.matchup.data.BlurGossipRequest;
import net.wellevo.matchup.data.GossipDetailsDTO;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuation;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class GossipCommandHandler
{
	public static void Add(AddGossipRequest gossip,
						   Object context,
						   AsyncContinuation<GossipDetailsDTO> completeAction)
	{
		try
		{
			new HttpResultTask<>()
					.setContext(context)
					.setUrl("api/Gossip/Add")
					.setContent(gossip)
					.setResultJsonType(GossipDetailsDTO.class)
					.setHasAuthorization(true)
					.addCallback(new AsyncCallback<GossipDetailsDTO>()
					{
						// Failures are reported to the user with a fixed alert crouton; Blur has
						// no such callback.
						@Override
						public void onError(Object context, Exception e)
						{
							MatchupCrouton.makeText(ContextProvider.getActivityContext(),
									"Cannot publish your gossip. Please try again later.",
									Style.ALERT).show();
						}
					})
					.continueWith(completeAction)
					.execute();
		}
		catch (Exception ex1)
		{
			// Only exceptions thrown while building or starting the task land here. They are
			// logged rather than passed on, so completeAction is never given them.
			Log.e("Error", ex1.toString());
		}
	}

	public static void Blur(BlurGossipRequest gossip, AsyncContinuation<Void> completingAction)
	{
		try
		{
			// No result type is set, matching the Void continuation the caller supplies.
			new HttpResultTask<>()
					.setUrl("api/Gossip/Blur")
					.setContent(gossip)
					.setHasAuthorization(true)
					.continueWith(completingAction)
					.execute();
		}
		catch (Exception ex1)
		{
			Log.e("Error", ex1.toString());
		}
	}
}
