/*
 * Video call message whose status starts as Requested and can be changed only once. updateContent
 * derives the status from raw message content. The static helpers classify a message's content and
 * sender without an instance.
 */
package net.wellevo.matchup.viewmodels.chat;

import java.util.Map;

import net.wellevo.matchup.data.VideoCallData;
import net.wellevo.matchup.data.VideoCallStatus;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;

public class VideoMessageViewModel extends MessageViewModelBase {

    private VideoCallStatus status = VideoCallStatus.Requested;

    public VideoMessageViewModel() {

    }

    public VideoCallStatus getStatus() {
        return status;
    }

    public void setStatus(VideoCallStatus status) {
        // Only a Requested status accepts a change, so Accepted followed by Rejected stays
        // Accepted.
        if(this.status == VideoCallStatus.Requested) {
            VideoCallStatus old = this.status;
            this.status = status;
            firePropertyChange("status", old, status);
        }
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        String old = this.requestId;
        this.requestId = requestId;
        firePropertyChange("requestId", old, requestId);
    }
    private String requestId;

    @Override
    public void updateContent(Object content) {
        VideoCallStatus status = getStatus(content);
        setStatus(status);
        super.updateContent(content);
    }


    /**
     * A Map supplies its "Status" entry as a constant name; an unknown name fails valueOf and a
     * missing one throws NullPointerException. VideoCallData gives its Status, and any other
     * content yields Requested.
     */
    public static VideoCallStatus getStatus(Object content) {
        VideoCallStatus status = VideoCallStatus.Requested;
        if (content instanceof Map){
            status = VideoCallStatus.valueOf((String) ((Map)content).get("Status"));
        }else if (content instanceof VideoCallData) {
            status = ((VideoCallData) content).Status;
        }
        return status;
    }


    // An accepted or rejected call is an answer, so its sender is the other side of the request.
    public static boolean wasMessageSentByMe(UserMessageRepresentationDTO msg) {
        VideoCallStatus status = getStatus(msg.Content);
        boolean fromMe = msg.getFromMe();
        // Accepted with fromMe true gives false; Requested with fromMe true gives true.
        return ((status == VideoCallStatus.Rejected || status == VideoCallStatus.Accepted) ^ fromMe);
    }
}
