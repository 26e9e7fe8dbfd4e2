/*
 * Three approval states for an image: Approved, Rejected or None.
 */
package net.wellevo.matchup.models;

public enum ImageApprovalState {
    Approved,
    Rejected,
    None
}
