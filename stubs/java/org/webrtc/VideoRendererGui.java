// Stand-in for org.webrtc.VideoRendererGui as the app calls it (a patched version of the WebRTC library's
// OpenGL renderer, with the 6-argument update and captureBitmap). OpenGL/EGL rendering is a device part
// that can't load on a JVM: there is no GL thread or EGL context here, renderers only keep their place on
// the surface and the size of the last frame, and a capture is a picture of that layout.
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLContext;

public class VideoRendererGui {
    /**
     * The library also offers SCALE_ASPECT_FIT and SCALE_ASPECT_BALANCED.
     */
    public enum ScalingType { SCALE_ASPECT_FILL }

    private static final VideoRendererGui instance = new VideoRendererGui();
    private volatile GLSurfaceView surface;
    private final List<Renderer> renderers = new CopyOnWriteArrayList<Renderer>();

    public static VideoRendererGui getInstance() {
        return instance;
    }

    /** The surface counts as ready at once: the callback is posted to the view's thread. */
    public static void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        instance.surface = surface;
        instance.renderers.clear();
        if (eglContextReadyCallback != null) {
            surface.post(eglContextReadyCallback);
        }
    }

    /** No EGL context exists on this machine. */
    public static EGLContext getEGLContext() {
        return null;
    }

    /** Position and size are percentages of the surface. */
    public static VideoRenderer.Callbacks create(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
        // Scaling type and mirror are ignored, and nothing checks the range; the library throws
        // when x, y, width or height fall outside 0 to 100 or the window runs past the surface's
        // edge.
        Renderer renderer = new Renderer();
        renderer.setPosition(x, y, width, height);
        instance.renderers.add(renderer);
        return renderer;
    }

    public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height, ScalingType scalingType) {
        ((Renderer) renderer).setPosition(x, y, width, height);
    }

    /**
     * Hands the action a picture of the surface (the size of the largest frame while the surface is not
     * laid out): black, with a grey box where a renderer has shown a frame.
     */
    public void captureBitmap(Action<Bitmap> action) {
        GLSurfaceView view = surface;
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        for (Renderer renderer : renderers) {
            if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
                width = Math.max(width, renderer.frameWidth);
                height = Math.max(height, renderer.frameHeight);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.DKGRAY);
        for (Renderer renderer : renderers) {
            if (renderer.frameWidth > 0) {
                int[] p = renderer.position;
                canvas.drawRect(bitmap.getWidth() * p[0] / 100f, bitmap.getHeight() * p[1] / 100f,
                        bitmap.getWidth() * (p[0] + p[2]) / 100f, bitmap.getHeight() * (p[1] + p[3]) / 100f, paint);
            }
        }
        action.perform(bitmap);
    }

    private static class Renderer implements VideoRenderer.Callbacks {
        volatile int[] position;
        volatile int frameWidth;
        volatile int frameHeight;

        void setPosition(int x, int y, int width, int height) {
            position = new int[] {x, y, width, height};
        }

        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
            frameWidth = frame.width;
            frameHeight = frame.height;
        }

        @Override
        public boolean canApplyRotation() {
            return true;
        }
    }
}
