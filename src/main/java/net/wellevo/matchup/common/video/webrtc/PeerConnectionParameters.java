/*
 * Immutable call settings that WebRtcClient reads to set up the engine, the connection and capture
 * constraints, and the SDP codec order.
 */
package net.wellevo.matchup.common.video.webrtc;

/**
 * Media settings of a video call, as VideoComponent builds them for WebRtcClient: what to send, the
 * capture size and rate, the preferred codecs and the engine options.
 */
public class PeerConnectionParameters {
    /**
     * When false, the camera track and the video codec step are left out, and video is not offered
     * for receiving.
     */
    public final boolean videoCallEnabled;
    /**
     * When true, the DtlsSrtpKeyAgreement option is switched off.
     */
    public final boolean loopback;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    /**
     * Codec names are matched without regard to case against the SDP rtpmap lines; a name that is
     * not found leaves the SDP unchanged.
     */
    public final String videoCodec;
    public final boolean videoCodecHwAcceleration;
    public final String audioCodec;
    /**
     * Sent as the googCpuOveruseDetection option.
     */
    public final boolean cpuOveruseDetection;

    public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback,
                                    int videoWidth, int videoHeight, int videoFps, int videoStartBitrate,
                                    String videoCodec, boolean videoCodecHwAcceleration,
                                    int audioStartBitrate, String audioCodec, boolean cpuOveruseDetection) {
        this.videoCallEnabled = videoCallEnabled;
        this.loopback = loopback;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoCodec = videoCodec;
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
        this.audioCodec = audioCodec;
        this.cpuOveruseDetection = cpuOveruseDetection;
    }
}
