/*
 * Extends UserMessageDTO with a VideoCallData payload of status and request id.
 */
package net.wellevo.matchup.data;

import net.wellevo.matchup.models.UserMessageDTO;

public class VideoMessageDTO extends UserMessageDTO {
    public VideoCallData Data;
}
