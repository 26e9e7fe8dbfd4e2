/*
 * A background task that checks once whether the current activity has a network that is active,
 * available and connected, and passes the answer as the text "true" or "false" to an optional
 * continuation on the UI thread. When offline it shows an alert through the progress hook and then
 * waits five seconds, so the false result reaches the continuation only after that delay.
 */
package net.wellevo.matchup.activities.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncContinuation;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class CheckInternetConnectionHandler extends
        AsyncTask<String, Void, String> {
    private AsyncContinuation continuation;

    public boolean checkInternetConnection() {
        // No activity context counts as no connection.
        if(ContextProvider.getActivityContext() == null)
            return false;

        ConnectivityManager conMgr = (ConnectivityManager) ContextProvider
                .getActivityContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // All three checks must pass; a missing manager or no active network gives false.
        if (conMgr != null && conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
            return true;
        }

        return false;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            if(checkInternetConnection())
                return Boolean.TRUE.toString();

            // publishProgress hands off to onProgressUpdate on the UI thread, where the alert can
            // be shown.
            publishProgress((Void)null);
            // An interrupt cuts the wait short, but the result is still false.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return Boolean.FALSE.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // The continuation is optional; without one the result is dropped.
        if(getContinuation() != null)
            getContinuation().continueWith(this, result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Your internet connection is slow or not available", Style.ALERT).show();
    }

    public AsyncContinuation getContinuation() {
        return continuation;
    }

    /**
     * Returns this so the continuation can be set in the same chain as execute.
     */
    public CheckInternetConnectionHandler setContinuation(AsyncContinuation continuation) {
        this.continuation = continuation;
        return this;
    }
}
