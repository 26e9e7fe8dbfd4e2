/*
 * Pairs a device token with the device platform, both held as strings.
 */
package net.wellevo.matchup.models;

public class PushNotificationRegistrationRequest {

    public String DeviceToken;
    public String DevicePlatform;
}
