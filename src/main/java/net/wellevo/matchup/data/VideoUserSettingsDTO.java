/*
 * Holds an expiry value and a strike count, both as long.
 */
package net.wellevo.matchup.data;

public class VideoUserSettingsDTO {
    public long Expiry;
    public long AmountOfStrikes;
}
