/*
 * Units a Timespan can carry, listed from largest to smallest.
 */
package net.wellevo.matchup.helpers.date;

public enum TimeUnit
{
	Months,
	Days,
	Hours,
	Minutes,
	Seconds
}
