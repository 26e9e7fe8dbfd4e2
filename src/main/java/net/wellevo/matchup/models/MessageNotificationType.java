/*
 * Five notification kinds: Message, Like, Follow, Gossip and VideoCall.
 */
package net.wellevo.matchup.models;

public enum MessageNotificationType {
    Message,
    Like,
    Follow,
    Gossip,
    VideoCall
}
