/*
 * Single-value enum; Dialog is the only push notification kind defined.
 */
package net.wellevo.matchup.models;

public enum PushNotificationType {
    Dialog
}
