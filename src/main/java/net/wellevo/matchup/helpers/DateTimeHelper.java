/*
 * Turns dates into display values: an age in whole years from a birth date, and localized
 * online-status and elapsed-time labels. The label methods ask DateHelper for the elapsed time
 * first, then pick a string resource by the returned unit, so an activity context must be
 * available when they run.
 */
package net.wellevo.matchup.helpers;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.helpers.date.DateHelper;
import net.wellevo.matchup.helpers.date.Timespan;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class DateTimeHelper
{
	/**
	 * Gets the age of a person depending on his birthday.
	 * 
	 * @param dateOfBirth
	 *            The date of birth as {@link Date}
	 * @return The age, as {@link Integer}
	 */
	public static int getAge(Date dateOfBirth)
	{
        int age = 0;

        // Today's year, month and day are read before the calendar is moved to the birth date,
        // because the same calendar instance is reused for both.
        GregorianCalendar calendar = new GregorianCalendar();
        int currYear = calendar.get(GregorianCalendar.YEAR);
        int currMonth = calendar.get(GregorianCalendar.MONTH);
        int currDay = calendar.get(GregorianCalendar.DAY_OF_MONTH);

        calendar.setTime(dateOfBirth);
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Starts from the year difference and subtracts one when this year's birthday has not come
        // yet: either an earlier month, or the same month with an earlier day.
        age = currYear - calendar.get(GregorianCalendar.YEAR);

        if (currMonth < calendar.get(GregorianCalendar.MONTH))
        {
            age--;
        }

        if (currMonth == calendar.get(GregorianCalendar.MONTH)
                && currDay < calendar.get(GregorianCalendar.DATE))
        {
            age--;
        }

        // A birth date in the future gives a negative age and is rejected with an exception
        // instead of being returned.
        if (age < 0)
        {
            throw new IllegalArgumentException("Age < 0");
        }

		return age;
	}

    /**
     * @param date The date of last online as {@link Date}.
     * @return textual representation in nice format.
     */
    public static String getOnlineAmountOfTime(Date date)
    {
        // A result of -1 from DateHelper is shown as offline; otherwise the text is online when
        // the hours are within the user's OnlineHours setting. With a setting of 3, two hours ago
        // reads online and five reads offline.
        int hoursAgo = DateHelper.getAmountOfTimeInHours(date);

        ActivityBase activity = ContextProvider.getActivityContext();

        if (hoursAgo == -1)
        {
            return activity.getString(R.string.offline);
        }
        else if(hoursAgo <= ServiceProvider.getInstance().getSharedPreferencesService().getUserSettings().UserOnlineSettings.OnlineHours)
        {
            return activity.getString(R.string.online);
        }
        else
        {
            return activity.getString(R.string.offline);
        }
    }
	/**
	 * @param date
	 *            The date of last online as {@link Date}.
	 * @return textual representation in nice format.
	 */
	public static String getMessageAmountOfTime(Date date)
	{
        Timespan timespan = DateHelper.getAmountOfTimeLocal(date);

        // No timespan yields an empty label instead of an exception.
        if (timespan == null)
        {
            return "";
        }

        ActivityBase activity = ContextProvider.getActivityContext();

        // Months collapse to a fixed text and seconds to 'just now'. Days, hours and minutes print
        // the amount with a singular or plural suffix, so an amount of 1 in Days gives '1 '
        // followed by the day_ago string.
        switch (timespan.Unit)
        {
            case Months:
                return activity.getString(R.string.long_ago);
            case Days:
                return String.valueOf(timespan.Amount) + " " + (timespan.Amount == 1 ? activity.getString(R.string.day_ago) : activity.getString(R.string.days_ago));
            case Hours:
                return String.valueOf(timespan.Amount) + " " + (timespan.Amount == 1 ? activity.getString(R.string.hour_ago) : activity.getString(R.string.hours_ago));
            case Minutes:
                return String.valueOf(timespan.Amount) + " " + (timespan.Amount == 1 ? activity.getString(R.string.minute_ago) : activity.getString(R.string.minutes_ago));
            case Seconds:
                return activity.getString(R.string.just_now);
            default:
                return "";
        }
	}

    public static String getImageAmountOfTime(Date date)
    {
        Timespan timespan = DateHelper.getAmountOfTimeLocal(date);

        if(timespan == null)
        {
            return "";
        }

        ActivityBase activity = ContextProvider.getActivityContext();

        // Compact form with no space: the amount, then a one-letter unit, with seconds as a fixed
        // text; months and any other unit give an empty string.
        switch (timespan.Unit)
        {
            case Days:
                return String.valueOf(timespan.Amount) + activity.getString(R.string.days_shortcut_letter);
            case Hours:
                return String.valueOf(timespan.Amount) + activity.getString(R.string.hours_shortcut_letter);
            case Minutes:
                return String.valueOf(timespan.Amount) + activity.getString(R.string.minutes_shortcut_letter);
            case Seconds:
                return activity.getString(R.string.now);
            default:
                return "";
        }
    }

    public static String getFollowingAmountOfTime(Date date)
    {
        Timespan timespan = DateHelper.getAmountOfTimeLocal(date);

        if(timespan == null)
        {
            return "";
        }

        // Only spans measured in hours are labelled; any other unit, including minutes, yields an
        // empty string.
        switch (timespan.Unit)
        {
            case Hours:
                return String.valueOf(timespan.Amount) + ContextProvider.getActivityContext().getString(R.string.hours_shortcut_letter);
            default:
                return "";
        }
    }
}
