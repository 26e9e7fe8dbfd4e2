/*
 * Three-state marker for the cached copy of a result list.
 */
package net.wellevo.matchup.http.data;

/**
 * State of a list's stored copy of its last results: not read yet, read back, or written.
 */
public enum RetainStatus {
    Waiting,
    Loaded,
    Saved
}
