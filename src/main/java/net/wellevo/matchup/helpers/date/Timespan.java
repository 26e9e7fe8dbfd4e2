/*
 * Amount of time in one unit, comparable by its length in seconds, where a month counts as 30
 * days.
 */
package net.wellevo.matchup.helpers.date;

public class Timespan implements Comparable<Timespan>
{
	public int Amount;
	public TimeUnit Unit;
	
	public Timespan(TimeUnit unit, int amount)
	{
		Amount = amount;
		Unit = unit;
	}

	public int amountOfSeconds()
	{
		int seconds;
		switch(Unit)
		{
		case Months:
			// 30 days is 2,592,000 seconds, so 829 or more months overflow int.
			seconds = Amount * 60 * 60 * 24 * 30;
			break;
		case Days:
			seconds = Amount * 60 * 60 * 24;
			break;
		case Hours:
			seconds = Amount * 60 * 60;
			break;
		case Minutes:
			seconds = Amount * 60;
			break;
		case Seconds:
			seconds = Amount;
			break;
		default:
			seconds = -1;
		}
		
		return seconds;
	}

	@Override
	public int compareTo(Timespan another)
	{		
		// A null argument ranks below any span; otherwise the sign of the seconds difference
		// orders the two.
		return (another == null) ? 1 : this.amountOfSeconds() - another.amountOfSeconds(); 
	}
}
