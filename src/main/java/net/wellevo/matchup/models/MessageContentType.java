/*
 * Message content kinds; UserMessageRepresentationDTO.getUserId treats Gossip as a special case.
 */
package net.wellevo.matchup.models;

public enum MessageContentType {
    Invalid,
    Text,
    ImagesIds,
    Like,
    Follow,
    Typing,
    Gossip,
    MessageReceived,
    VideoCall,
}
