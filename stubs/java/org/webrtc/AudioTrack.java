// Stand-in for org.webrtc.AudioTrack of the WebRTC library (libjingle): a microphone track (device part,
// no audio flows on this machine).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
