/*
 * Conversion helpers for the app's base64-encoded pictures. Decoding runs FromBase64, then decode,
 * which reads the bytes with a sample size from getSampleSizeForView (or a fixed reduction) and
 * can pass the bitmap through getRoundedCornerBitmap. Encoding compresses a bitmap to JPEG and
 * base64-encodes it. All methods are static and keep no state.
 */
package net.wellevo.matchup.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

/**
 * Converts images between base64 strings, bytes and bitmaps, and crops them to squares and
 * circles. Images travel as base64 JPEG (thumbnails 200x200). Every method accepts null and then
 * returns null.
 */
public class ImageHelper
{
    /**
     * Sample size of the reduced decode when the caller gives none.
     */
    private static final int DEFAULT_REDUCTION = 4;
    /**
     * Quality on the 0 to 100 scale of Bitmap.compress. JPEG stores no alpha, so the transparent
     * pixels of a circle-cropped bitmap do not survive encoding.
     */
    private static final int JPEG_QUALITY = 90;

    public static byte[] FromBase64(String base64)
    {
        if (base64 == null || base64.isEmpty())
        {
            return null;
        }
        try
        {
            // DEFAULT accepts text with or without line breaks, so strings from ToBase64 and
            // wrapped strings both decode. Malformed input throws IllegalArgumentException, which
            // becomes null below.
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    public static String ToBase64(byte[] data)
    {
        // NO_WRAP writes the whole string on one line, without the periodic newlines that DEFAULT
        // would add.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String GetBitmapAsBase64String(Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        return ToBase64(stream.toByteArray());
    }

    /**
     * Decodes a base64 image; see GetImageAsBitmap(ImageView, byte[], boolean).
     */
    public static Bitmap GetImageAsBitmap(ImageView imageView, String base64, boolean useRoundedCorners)
    {
        return GetImageAsBitmap(imageView, FromBase64(base64), useRoundedCorners);
    }

    /**
     * Decodes the image. With an image view that has a size, the image is decoded no larger than
     * needed to fill it. With rounded corners the radius is half the shorter side, so a square
     * thumbnail comes out as a circle.
     */
    public static Bitmap GetImageAsBitmap(ImageView imageView, byte[] image, boolean useRoundedCorners)
    {
        return decode(image, getSampleSizeForView(imageView, image), useRoundedCorners);
    }

    public static Bitmap GetImageAsBitmap(byte[] image, BitmapFactory.Options options)
    {
        if (image == null || image.length == 0)
        {
            return null;
        }
        // Unlike the other decode methods, this one uses the caller's options unchanged. Null
        // options decode at full size.
        return BitmapFactory.decodeByteArray(image, 0, image.length, options);
    }

    /**
     * A quick, low-resolution decode (a quarter of the size) shown before the full image.
     */
    public static Bitmap GetReducedImageAsBitmap(ImageView imageView, byte[] image, boolean useRoundedCorners)
    {
        return GetReducedImageAsBitmap(imageView, image, DEFAULT_REDUCTION, useRoundedCorners);
    }

    /**
     * Decodes only every reduction-th pixel in each direction (e.g. 16 turns 200x200 into 12x12).
     */
    public static Bitmap GetReducedImageAsBitmap(ImageView imageView, byte[] image, int reduction, boolean useRoundedCorners)
    {
        // A reduction below 1 is raised to 1, which decodes at full size.
        return decode(image, Math.max(1, reduction), useRoundedCorners);
    }

    /**
     * Crops the centre square of the bitmap; a square bitmap is returned as it is.
     */
    public static Bitmap getSquareImageBitmap(Bitmap bitmap)
    {
        if (bitmap == null || bitmap.getWidth() == bitmap.getHeight())
        {
            return bitmap;
        }
        // Example: 300x200 gives size 200 and offsets (50, 0), which keeps the middle 200x200.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * The largest centred circle of the bitmap, on a transparent square.
     */
    public static Bitmap getCircleCroppedBitmap(Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The opaque circle is drawn first. SRC_IN then keeps the source bitmap only where the
        // circle made the destination opaque, so the corners stay transparent. The source rect
        // maps the centred square onto the whole output.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    private static Bitmap getRoundedCornerBitmap(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Half the shorter side rounds the short ends fully: 200x100 gets radius 50 and becomes a
        // pill, and 200x200 becomes a circle.
        float radius = Math.min(width, height) / 2f;

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        // Masks the same way as the circle crop: the rounded rect sets the opaque area, and SRC_IN
        // lets the bitmap through only there.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    private static Bitmap decode(byte[] image, int sampleSize, boolean useRoundedCorners)
    {
        if (image == null || image.length == 0)
        {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // BitmapFactory rounds a sample size down to a power of two. A value of 4 decodes a
        // quarter of the width and a quarter of the height.
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        if (bitmap != null && useRoundedCorners)
        {
            bitmap = getRoundedCornerBitmap(bitmap);
        }
        return bitmap;
    }

    /**
     * The largest power of two that still leaves the decoded image at least as large as the view.
     */
    private static int getSampleSizeForView(ImageView imageView, byte[] image)
    {
        if (imageView == null || image == null || imageView.getWidth() <= 0 || imageView.getHeight() <= 0)
        {
            // A view that has not been laid out has size 0 and gives nothing to fit, so the image
            // is decoded at full size.
            return 1;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the header to learn outWidth and outHeight. No pixels are allocated, and the
        // call returns null.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, bounds);

        int sampleSize = 1;
        // Doubles while the next step still covers the view. Example: 800x600 into a 200x150 view
        // goes 1, 2, 4 and stops because 800/8 = 100 is below 200, which gives a 200x150 decode.
        // Unreadable bounds leave a width of zero or less, so the result stays 1.
        while (bounds.outWidth / (sampleSize * 2) >= imageView.getWidth()
                && bounds.outHeight / (sampleSize * 2) >= imageView.getHeight())
        {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
