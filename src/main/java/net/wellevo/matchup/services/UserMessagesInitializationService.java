/*
 * Keeps per-user state in the shared preferences file named by the user id: the last app version
 * code and the last message id. Init fetches user messages from the stored id onward, but CanInit
 * allows this only once per 10 seconds. setLastMessageIdInSharedPreferences only moves the stored
 * id forward.
 */
package net.wellevo.matchup.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.wellevo.matchup.commands.MessagingCommandHandler;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class UserMessagesInitializationService extends ServiceBase
{
    /**
     * Returns the installed version code, or 0 when the package cannot be found.
     */
    public static int getVersion()
    {
        int v = 0;
        try
        {
            v = ContextProvider
                    .getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(ContextProvider.getApplicationContext().getPackageName(), 0)
                    .versionCode;
        }
        catch (PackageManager.NameNotFoundException ignored)
        {

        }
        return v;
    }

    public static void setLastVersionInSharedPreferences()
    {
        int lastVersion = getLastVersionFromSharedPreferences();
        int storeVersion = getVersion();

        // Writes only when the stored value, 0 if none is stored, differs from the installed code.
        if (lastVersion != storeVersion)
        {
            final SharedPreferences settings = ContextProvider
                    .getApplicationContext()
                    .getSharedPreferences(ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

            final SharedPreferences.Editor editor = settings.edit();
            editor.putInt("LastVersion", storeVersion);
            editor.commit();
        }
    }

    private static int getLastVersionFromSharedPreferences()
    {
        return ContextProvider
                .getApplicationContext()
                .getSharedPreferences(ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE)
                .getInt("LastVersion", 0);
    }

    private Calendar lastCheckedDate;

    @Override
    public void Init()
    {
        if (CanInit())
        {
            MessagingCommandHandler.GetLastUserMessagesByMessageId(getLastDateTimeFromSharedPreferences(), null);
        }
    }

    @Override
    public void Finalize()
    {
    }

    /**
     * The first call records the time and passes; later calls within 10 seconds of the last
     * passing call return false without updating the time, so calls at 0, 5 and 12 seconds pass,
     * fail and pass.
     */
    private boolean CanInit()
    {
        if (lastCheckedDate == null)
        {
            lastCheckedDate = new GregorianCalendar();
            lastCheckedDate.setTime(new Date());
        }
        else
        {
            Calendar date = new GregorianCalendar();
            date.setTime(new Date());
            if (date.getTimeInMillis() - lastCheckedDate.getTimeInMillis() < 10 * 1000)
            {
                return false;
            }

            lastCheckedDate = date;
        }
        return true;
    }

    public void setLastMessageIdInSharedPreferences(String messageId)
    {
        if (messageId != null)
        {
            String currentMessageId = getLastDateTimeFromSharedPreferences();
            // Ids are compared as strings, so with "abc" stored, "abd" and "abc" are written while
            // "abb" is not; a null id is ignored.
            if (currentMessageId == null  || messageId == null ||currentMessageId.compareTo(messageId) <= 0)
            {
                final SharedPreferences settings = ContextProvider
                        .getApplicationContext()
                        .getSharedPreferences(ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

                final SharedPreferences.Editor editor = settings.edit();
                editor.putString("LastMessageId", messageId);
                editor.commit();
            }
        }
    }

    /**
     * Returns the stored "LastMessageId" value, or null when none was saved.
     */
    private String getLastDateTimeFromSharedPreferences()
    {
        return ContextProvider
                .getApplicationContext()
                .getSharedPreferences(ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE)
                .getString("LastMessageId", null);
    }
}
