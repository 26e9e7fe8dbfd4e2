/*
 * Pairs a VideoCallStatus with a request id string.
 */
package net.wellevo.matchup.data;

public class VideoCallData {
    public VideoCallStatus Status;
    public String RequestId;
}
