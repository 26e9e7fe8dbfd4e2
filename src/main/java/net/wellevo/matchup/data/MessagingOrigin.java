/*
 * Tags where a message came from; only PubSub and Gcm count as real time.
 */
package net.wellevo.matchup.data;

public enum MessagingOrigin {
    FirstLoad, Api, PubSub, Gcm, Local;

    public boolean isRealTime() {
        return (this == MessagingOrigin.PubSub || this == MessagingOrigin.Gcm);
    }
}
