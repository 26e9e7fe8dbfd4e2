/*
 * Sends a video-call status message to the server and records the same event locally as a chat
 * message.
 */
package net.wellevo.matchup.commands;

import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.data.VideoCallData;
import net.wellevo.matchup.data.VideoCallStatus;
import net.wellevo.matchup.data.VideoMessageDTO;
import net.wellevo.matchup.fragments.ChatFragmentHelper;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.ServiceProvider;

public class VideoCommandHandler {

    /**
     * requestId is both the message Tag and the call's RequestId, so the server message and the
     * local entry share one key.
     */
    public static void Call(String userId, VideoCallStatus status, String requestId, boolean fromMe) {
        VideoMessageDTO videoMessageDTO = new VideoMessageDTO();
        videoMessageDTO.To = userId;
        videoMessageDTO.Tag = requestId;

        videoMessageDTO.Data = new VideoCallData();
        videoMessageDTO.Data.Status = status;
        videoMessageDTO.Data.RequestId = requestId;

        // The request is started and not awaited; the local entry below is added whatever its
        // outcome.
        new HttpResultTask<Void>()
                .setContent(videoMessageDTO)
                .setHasAuthorization(true)
                .setAffectsProgress(false)
                .setUrl("api/Video/Call")
                .execute();

        UserMessageRepresentationDTO userInteraction = ChatFragmentHelper.CreateUserMessageRepresentationDTO(userId, videoMessageDTO.Data);
        userInteraction.Tag = requestId;
        // fromMe sets direction: when true, From is the current user and To is userId; when false,
        // the two are swapped.
        userInteraction.From = fromMe ? ServiceProvider.getInstance().getUserId() : userId;
        userInteraction.To = !fromMe ? ServiceProvider.getInstance().getUserId() : userId;

        MessagingCommandHandler.UpdateNewMessageReceived(userInteraction, MessagingOrigin.Local);
    }
}
