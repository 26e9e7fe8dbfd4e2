// Stand-in for org.webrtc.AudioSource of the WebRTC library (libjingle): the microphone, a device part
// that can't load on a JVM.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
