/*
 * Copies the pixels into an int array and runs two rounds of a row pass then a column pass between
 * that array and a second buffer. It then writes the result into the source bitmap or a new one.
 * boxBlur blurs one direction for every line, so the same method serves rows and columns by
 * swapping strides.
 */
package net.wellevo.matchup.dragdrop;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap in memory: two passes of a box blur of the given radius, horizontally and
 * vertically, which weigh the neighbours like a triangle (the kernel of a stack blur). Edges
 * repeat the border pixels. Alpha is blurred with the colours.
 */
public class FastBlur
{
    /**
     * Returns the blurred bitmap: sentBitmap itself when canReuseInBitmap is true and it is
     * mutable, otherwise a new ARGB_8888 bitmap. A null bitmap gives null; a radius below 1 gives
     * sentBitmap unchanged.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap)
    {
        if (sentBitmap == null || radius < 1)
        {
            return sentBitmap;
        }

        int w = sentBitmap.getWidth();
        int h = sentBitmap.getHeight();
        // Two full-size int buffers, for example 8 MB for a 1000 by 1000 bitmap.
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        sentBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int pass = 0; pass < 2; pass++)
        {
            // rows: h lines of w pixels; columns: w lines of h pixels
            boxBlur(pixels, temp, h, w, w, 1, radius);
            // The column pass reads temp back into pixels, so each round ends with the result in
            // pixels.
            boxBlur(temp, pixels, w, h, 1, w, radius);
        }

        Bitmap bitmap = (canReuseInBitmap && sentBitmap.isMutable())
                ? sentBitmap
                : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each pixel with the radius pixels on either side along its line, with a running
     * sum per channel. Line i starts at i * lineStep; pixels along it are pixelStep apart.
     */
    private static void boxBlur(int[] src, int[] dst, int lines, int length, int lineStep, int pixelStep, int radius)
    {
        // Window size; radius 2 averages 5 pixels.
        int div = 2 * radius + 1;
        int last = length - 1;

        for (int line = 0; line < lines; line++)
        {
            int start = line * lineStep;
            int sa = 0, sr = 0, sg = 0, sb = 0;

            // Prefills the window for pixel 0 with indices clamped to the line; with radius 2 it
            // sums pixels 0, 0, 0, 1 and 2.
            for (int i = -radius; i <= radius; i++)
            {
                int p = src[start + Math.min(Math.max(i, 0), last) * pixelStep];
                // An unsigned shift, so an alpha above 127 stays positive.
                sa += p >>> 24;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }

            for (int i = 0; i < length; i++)
            {
                // Integer division rounds each channel down. A channel sum is at most 255 * div,
                // so each average fits its 8 bits.
                dst[start + i * pixelStep] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);

                // Slides the window: pixel i + radius + 1 enters and pixel i - radius leaves, both
                // clamped, so each output costs the same whatever the radius.
                int in = src[start + Math.min(i + radius + 1, last) * pixelStep];
                int out = src[start + Math.max(i - radius, 0) * pixelStep];
                sa += (in >>> 24) - (out >>> 24);
                sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                sb += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
