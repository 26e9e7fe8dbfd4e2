/*
 * Dialog that records itself as the activity context's current dialog while started and clears
 * that record when stopped, skipping both when there is no activity context.
 */
package net.wellevo.matchup.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import net.wellevo.matchup.viewmodels.ContextProvider;

public class MatchupDialog
    extends Dialog
{
	public MatchupDialog(Context context)
	{
		super(context);
	}

	public MatchupDialog(Context context, int theme)
	{
		super(context, theme);
	}

	protected MatchupDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}
	
	protected void onStop()
	{		
		// Clears the record before super.onStop, mirroring onStart, which sets it before
		// super.onStart.
		ActivityBase context = ContextProvider.getActivityContext();
		if(context != null)
		{
            context.setCurrentDialog(null);
		}
		
		super.onStop();
	}

	@Override
	protected void onStart()
	{
        ActivityBase context = ContextProvider.getActivityContext();
		if(context != null)
		{
            context.setCurrentDialog(this);
		}

		super.onStart();
	}
}
