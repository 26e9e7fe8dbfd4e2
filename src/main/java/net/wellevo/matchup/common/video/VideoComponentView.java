/*
 * Lays out and draws the local and remote video for a call, and times calls and waits for
 * analytics. init finds the GL and preview surfaces, records the screen size, shows the small
 * local preview, and hands the GL surface to VideoRendererGui, whose ready callback starts
 * VideoComponent. A remote stream goes full screen only once its first frame arrives. At that
 * point a listener renderer moves the local picture to a corner inset, enables swiping, approves
 * the session and starts the session timer. Removing the remote stream reverses these steps, and
 * the pager's swipe-right flag marks whether a call is on screen.
 */
package net.wellevo.matchup.common.video;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import net.wellevo.matchup.R;
import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.common.video.MainActivity;
import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.common.video.services.VideoPubSubService;
import net.wellevo.matchup.common.video.views.ControllableViewPager;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * Subclass view to encapsulate all logic-less ui stuff
 */
public class VideoComponentView extends RelativeLayout {
    private SurfaceView preview;
    private GLSurfaceView GLSurfaceView;
    /**
     * Renderer handles from VideoRendererGui. The positions passed with them are percentages of
     * the GL surface.
     */
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;


    /**
     * Window size in pixels, captured in init and used to size the local inset and the scroll
     * layout.
     */
    private int mScreenHeight;
    private int mScreenWidth;

    /**
     * endVideoSessionTime marks when waiting began and startVideoSessionTime when a call began.
     * Each timed event sends the difference between them.
     */
    private long startVideoSessionTime;
    private long endVideoSessionTime;

    /**
     * Remote video fills the whole surface: origin 0,0 and 100 percent each way.
     */
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;
    /**
     * While connecting, the local camera also fills the whole surface, mirrored.
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    /**
     * Once connected, the local picture shrinks to a 25 percent square starting 3 percent in and
     * 72 percent down, spanning 3 to 28 horizontally and 72 to 97 vertically.
     */
    private static final int LOCAL_X_CONNECTED = 3;
    private static final int LOCAL_Y_CONNECTED = 72;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    private static final boolean LOCAL_MIRROR_CONNECTING = true;

    private VideoRendererGui.ScalingType scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;

    public VideoComponentView(Context context) {
        super(context);
    }

    public VideoComponentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoComponentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init() {
        GLSurfaceView = (GLSurfaceView) findViewById(R.id.glview_call);
        preview = (SurfaceView) findViewById(R.id.preview);
        // Keeping the EGL context across pause lets the renderers survive onPause and onResume;
        // the screen stays on during video.
        GLSurfaceView.setPreserveEGLContextOnPause(true);
        GLSurfaceView.setKeepScreenOn(true);
        // Starts the first wait period for the WaitVideoSession timing.
        endVideoSessionTime = System.currentTimeMillis();

        Display display = ContextProvider.getActivityContext().getWindowManager().getDefaultDisplay();
        Point windowSize = new Point();
        display.getSize(windowSize);
        mScreenWidth = windowSize.x;
        mScreenHeight = windowSize.y;

        showLocalCamOnly();
        // The runnable runs once the GL surface is ready. Only then, and only if the video view
        // model is valid, is VideoComponent.init called, since init asks VideoRendererGui for its
        // EGL context.
        VideoRendererGui.setView(GLSurfaceView, new Runnable() {
            @Override
            public void run() {
                if (MainViewModel.getInstance().getVideoViewModel().isValid()) {
                    final VideoComponent videoComponent = VideoComponent.getInstance();
                    videoComponent.init();
                }
            }
        });

        // Create video renderers.
        remoteRender = VideoRendererGui.create(
                REMOTE_X, REMOTE_Y,
                REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
        // The local renderer starts in the full-size, mirrored connecting layout; the first remote
        // frame later shrinks it.
        localRender = VideoRendererGui.create(
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, LOCAL_MIRROR_CONNECTING);
    }

    public void onLocalStream(final MediaStream mediaStream) {
        // Streams with no video track are ignored. Otherwise the first track feeds the local
        // renderer, which is reset to the full-size connecting layout.
        if (mediaStream.videoTracks.size() > 0) {
            mediaStream.videoTracks.get(0).addRenderer(new VideoRenderer(localRender));
            VideoRendererGui.update(localRender,
                    LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                    LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
                    scalingType);
        }
    }

    public void onAddRemoteStream(final MediaStream mediaStream, final int endPoint) {
        // Two renderers share the first remote track: the Callbacks instance only watches for the
        // first frame, while remoteRender draws the video.
        final VideoRenderer tempVideoRenderer = new VideoRenderer(new Callbacks());
        mediaStream.videoTracks.get(0).addRenderer(tempVideoRenderer);
        mediaStream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
    }

    /**
     * Frame listener that triggers the switch to the connected layout once; it never draws the
     * frames it receives.
     */
    private class Callbacks implements VideoRenderer.Callbacks {
        private boolean wasSet;

        @Override
        public void renderFrame(VideoRenderer.I420Frame i420Frame) {
            // wasSet makes only the first frame act; later frames return at once.
            if (!wasSet) {
                wasSet = true;

                // Posted so the view, pager and renderer updates happen on the UI thread instead
                // of the thread delivering frames.
                post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityBase activity = ContextProvider.getActivityContext();
                        if (activity instanceof MainActivity) {
                            ControllableViewPager viewPager = ((MainActivity) activity).getViewPager();
                            // The pager's swipe-right flag doubles as the connected marker. If it
                            // is already set, the first frame changes nothing.
                            if (!viewPager.getCanSwipeRight()) {
                                startVideoSessionTime = System.currentTimeMillis();
                                // Reports the wait since the last session ended or since init. For
                                // example, waiting from 4,000 ms and connecting at 10,000 ms gives
                                // 6,000.
                                AnalyticsAgent.getInstance().sendTimedEvent("WaitVideoSession", startVideoSessionTime - endVideoSessionTime);
                                VideoPubSubService.getInstance().Approve();

                                MainViewModel.getInstance().getVideoViewModel().setVideoCallSucceeded(true);

                                VideoRendererGui.update(
                                        remoteRender,
                                        REMOTE_X, REMOTE_Y,
                                        REMOTE_WIDTH, REMOTE_HEIGHT, scalingType);
                                VideoRendererGui.update(
                                        localRender,
                                        LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
                                        LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
                                        scalingType);
                                ((MainActivity) activity).getViewPager().setCanSwipeRight(true);
                                // The remote audio preference is applied again together with the
                                // layout switch.
                                VideoComponent.getInstance().updateAudioMute();
                                showLocalAndRemoteCams();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public boolean canApplyRotation() {
            return false;
        }
    }

    public void onRemoveRemoteStream() {
        // Posted through the view held by VideoComponent so the reset runs on the UI thread.
        VideoComponent.getInstance().getView().post(new Runnable() {
            @Override
            public void run() {
                ActivityBase activity = ContextProvider.getActivityContext();
                if (activity instanceof MainActivity) {
                    ControllableViewPager viewPager = ((MainActivity) activity).getViewPager();
                    // Acts only while a call is shown. Clearing the flag below makes repeated
                    // removals, such as a status change followed by a stream removal, do nothing.
                    if (viewPager.getCanSwipeRight()) {
                        VideoRendererGui.update(
                                localRender,
                                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
                                scalingType);
                        VideoComponent.getInstance().getView().showLocalCamOnly();
                        viewPager.setCanSwipeRight(false);
                        // Marks this side available again and starts the next wait period before
                        // reporting the session length. For example, 70,000 minus 10,000 gives a
                        // 60,000 ms session.
                        VideoPubSubService.getInstance().MarkAvailable(true);
                        endVideoSessionTime = System.currentTimeMillis();
                        AnalyticsAgent.getInstance().sendTimedEvent("VideoSession", endVideoSessionTime - startVideoSessionTime);
                        // Outside roulette mode, a finished call closes the activity.
                        if (!MainViewModel.getInstance().getVideoViewModel().isChatRoulette()) {
                            activity.finish();
                        }
                    }
                }
            }
        });
    }

    public void onResume() {
        GLSurfaceView.onResume();
    }

    public void onPause() {
        GLSurfaceView.onPause();
    }

    public void onDestroy() {
        // Destroying the view reports the wait in progress as a final WaitVideoSession event.
        startVideoSessionTime = System.currentTimeMillis();
        AnalyticsAgent.getInstance().sendTimedEvent("WaitVideoSession", startVideoSessionTime - endVideoSessionTime);
    }

    public void showLocalCamOnly() {
        // Requires the current activity to be a MainActivity; the cast throws otherwise.
        final MainActivity activity = (MainActivity) ContextProvider.getActivityContext();
        activity.hideMenuButton();
        // The inset is a quarter of the screen each way, placed a margin above the three-quarter
        // line. On a 1080x1920 screen it is 270x480 with a top margin of 1440 minus the margin, so
        // it sits in the lower-left corner.
        int width = (int) (mScreenWidth * 0.25f);
        int height = (int) (mScreenHeight * 0.25f);

        final RelativeLayout.LayoutParams childParam = new RelativeLayout.LayoutParams(width, height);
        childParam.topMargin = (mScreenHeight * 3 / 4) - getResources().getDimensionPixelSize(R.dimen.local_video_margin);
        childParam.leftMargin = getResources().getDimensionPixelSize(R.dimen.local_video_margin);

        GLSurfaceView.setLayoutParams(childParam);
        preview.setLayoutParams(childParam);
        activity.showBottomStrikes();
        activity.updateStrikes();
    }

    public void showLocalAndRemoteCams() {
        MainActivity activity = (MainActivity) ContextProvider.getActivityContext();
        activity.showMenuButton();
        activity.hideButtomStrikes();
        // Both surfaces take the full parent size while a call is shown, with the menu button
        // shown and the strikes hidden.
        final RelativeLayout.LayoutParams childParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        GLSurfaceView.setLayoutParams(childParam);
        preview.setLayoutParams(childParam);
        GLSurfaceView.setLayoutParams(childParam);
        preview.setLayoutParams(childParam);
    }

    public void scroll(int positionOffsetPixels) {
        // Keeps each surface one screen wide and shifts it left by the pager's offset. For
        // example, an offset of 200 moves both surfaces 200 pixels left, so they move with the
        // page.
        final RelativeLayout.LayoutParams childParam = new RelativeLayout.LayoutParams(mScreenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        childParam.leftMargin = -positionOffsetPixels;
        GLSurfaceView.setLayoutParams(childParam);
        preview.setLayoutParams(childParam);
    }
}
