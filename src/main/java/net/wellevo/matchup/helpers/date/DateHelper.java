/*
 * Measures the time between a date and the present, either as milliseconds or as a Timespan in one
 * coarse unit chosen by getTimespan. The Local methods first shift the date by the default time
 * zone's offset at that instant, daylight saving included, while the Utc methods use it unchanged.
 * The elapsed-time methods subtract the date from now, so past dates give positive values;
 * getAmountOfTimeUtcInMillis subtracts the other way.
 */
package net.wellevo.matchup.helpers.date;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateHelper
{
	public static Date ToLocalDateTime(Date date) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		// The offset is positive east of UTC, so in a zone two hours ahead this adds 7,200,000 ms.
		cal.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
		return (Date)cal.getTime();
	}

	public static Timespan getAmountOfTimeLocal(Date date)
	{
		if (date == null)
			return null;

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		cal.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(cal.getTimeInMillis()));

		Calendar currentCal = new GregorianCalendar();
		currentCal.setTime(new Date());

		return getTimespan(cal, currentCal);
	}
	
	public static int getAmountOfTimeInHours(Date date)
	{
		if (date == null)
			return -1;

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		cal.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
		
		Calendar currentCal = new GregorianCalendar();
		currentCal.setTime(new Date());
		
		long milisSpan = currentCal.getTimeInMillis() - cal.getTimeInMillis();
		GregorianCalendar dateSpan = new GregorianCalendar();
		dateSpan.setTimeInMillis(milisSpan);
		
		// Long division truncates before Math.round sees the value, so 119 minutes gives 1; a
		// future date gives a negative count.
		return Math.round(dateSpan.getTimeInMillis() / (60 * 60 * 1000));
	}

	public static Timespan getAmountOfTimeUtc(Date date)
	{
		if (date == null)
			return null;

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);

		Calendar currentCal = new GregorianCalendar();
		currentCal.setTime(new Date());

		return getTimespan(cal, currentCal);
	}
	
	public static long getAmountOfTimeUtcInMillis(Date date)
	{
		if (date == null)
			return 0;
		
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		
		Calendar currentCal = new GregorianCalendar();
		currentCal.setTime(new Date());
		
		// Date minus now: positive for future dates, negative for past ones, and 0 for a null
		// date.
		return cal.getTimeInMillis() - currentCal.getTimeInMillis();
	}

	private static Timespan getTimespan(GregorianCalendar cal, Calendar currentCal)
	{
		long milisSpan = currentCal.getTimeInMillis() - cal.getTimeInMillis();
		GregorianCalendar dateSpan = new GregorianCalendar();
		dateSpan.setTimeInMillis(milisSpan);

		int numberOfDays = Math.round(dateSpan.getTimeInMillis() / (24 * 60 * 60 * 1000));
		int numberOfHours = Math.round(dateSpan.getTimeInMillis() / (60 * 60 * 1000));
		int numberOfMinutes = Math.round(dateSpan.getTimeInMillis() / (60 * 1000));
		int numberOfSeconds = Math.round(dateSpan.getTimeInMillis() / (1000));

		// Takes the largest fitting unit: 45 days gives 1 Month, 3 days gives 3 Days, 5 hours
		// gives 5 Hours, 150 seconds gives 2 Minutes, but 90 seconds gives 90 Seconds because one
		// minute fails the > 1 test. Months count whole 30-day blocks, and a negative span ends as
		// negative Seconds.
		return numberOfDays > 30 ? new Timespan(TimeUnit.Months, numberOfDays / 30) :
                (numberOfDays > 0 ? new Timespan(TimeUnit.Days, numberOfDays) :
                        ((numberOfHours > 0) ? new Timespan(TimeUnit.Hours, numberOfHours) :
                                ((numberOfMinutes > 1) ? new Timespan(TimeUnit.Minutes, numberOfMinutes) :
                                        new Timespan(TimeUnit.Seconds, numberOfSeconds))));
	}
}
