/*
 * Carries the call id that the hub's Answer event passes to answering.
 */
package net.wellevo.matchup.common.video.data;

public class VideoCallDTO {
    public String Id;
}
