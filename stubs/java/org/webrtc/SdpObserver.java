// Stand-in for org.webrtc.SdpObserver of the WebRTC library (libjingle): results of creating and
// setting session descriptions.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    /**
     * The library's interface also has onSetFailure; setting a description never fails here.
     */
    void onSetSuccess();

    void onCreateFailure(String error);
}
