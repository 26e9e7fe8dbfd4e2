/*
 * IntentService that, for any intent it receives, clears the stored current notifications through
 * the shared preferences service on its worker thread.
 */
package net.wellevo.matchup.helpers;

import android.app.IntentService;
import android.content.Intent;

import net.wellevo.matchup.services.ServiceProvider;

public class CleanUpIntent extends IntentService
{
    public CleanUpIntent()
    {
        super("CleanUpIntent");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        //clear the stored current notifications
        ServiceProvider.getInstance().getSharedPreferencesService().setCurrentNotifications(null);
    }
}
