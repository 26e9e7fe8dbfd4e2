/*
 * Permission levels: Admin, ImageApprover or None.
 */
package net.wellevo.matchup.models;

public enum UserPermission {
    Admin,
    ImageApprover,
    None
}
