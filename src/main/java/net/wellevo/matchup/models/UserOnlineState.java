/*
 * Two online states for a user: Online and Offline.
 */
package net.wellevo.matchup.models;

public enum UserOnlineState {
    Online,
    Offline
}
