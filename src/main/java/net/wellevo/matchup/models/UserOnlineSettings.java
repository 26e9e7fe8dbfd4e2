/*
 * Holds a single integer count of online hours.
 */
package net.wellevo.matchup.models;

public class UserOnlineSettings {
    public int OnlineHours;
}
