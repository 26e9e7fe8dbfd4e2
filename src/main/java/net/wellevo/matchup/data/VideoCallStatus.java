/*
 * Enumerates six video call statuses, from Requested through Unsupported.
 */
package net.wellevo.matchup.data;

public enum VideoCallStatus {
    Requested, Accepted, Rejected, Missed, Aborted, Unsupported
}
