/*
 * Keeps static references to the current activity and the application context;
 * getApplicationContext returns the activity while one is set and otherwise the stored application
 * context, so either may be null until set.
 */
package net.wellevo.matchup.viewmodels;

import android.content.Context;

import net.wellevo.matchup.activities.ActivityBase;

public class ContextProvider {
    private static ActivityBase mContext;

    private static Context mAppContext;


    public static ActivityBase getActivityContext() {
        return mContext;
    }

    public static void setContext(ActivityBase val) {
        mContext = val;
    }

    public static Context getApplicationContext() {
        return  mContext == null ? mAppContext : mContext;
    }

    public static void setApplicationContext(Context applicationContext) {
        mAppContext = applicationContext;
    }
}
