/*
 * Runs the crop flow for one image file. onCreate reads the extras, decodes the file with
 * loadBitmap and hands the bitmap and frame settings to the CropImageView. The save button's
 * save() takes the frame in bitmap pixels, crops, scales and returns JPEG bytes. The decoded
 * bitmap and the output size are kept in fields because save needs them after onCreate has
 * returned.
 */
package net.wellevo.matchup.libs.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.io.ByteArrayOutputStream;

import net.wellevo.matchup.common.R;

/**
 * Crop screen. Extras: "image-path" (file to crop), "outputX"/"outputY" (size of the result; 0
 * keeps the cropped size, at most MAX_SIDE pixels on a side), "aspectX"/"aspectY" (frame ratio; 0
 * for free), "alpha" (shade outside the frame), "Layout" (layout holding a CropImageView with id
 * image and buttons save and discard). On save the result carries the cropped JPEG bytes as
 * "data"; discard, or an image that cannot be read, ends with RESULT_CANCELED.
 */
public class CropImage extends Activity {
    private static final String TAG = CropImage.class.getSimpleName();
    private static final int MAX_SIDE = 1024;
    private static final int MAX_DECODE_SIDE = 2048;

    private Bitmap bitmap;
    private CropImageView cropImageView;
    private int outputX;
    private int outputY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // Read before decoding; a missing extra gives 0, which leaves the size to save.
        outputX = intent.getIntExtra("outputX", 0);
        outputY = intent.getIntExtra("outputY", 0);
        bitmap = loadBitmap(intent.getStringExtra("image-path"));
        // A null or unreadable path ends the screen before any layout is set.
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int layout = intent.getIntExtra("Layout", 0);
        if (layout != 0)
            setContentView(layout);
        // A custom layout is kept only when it contains the image view; otherwise the built-in
        // crop layout replaces it.
        if (layout == 0 || findViewById(R.id.image) == null)
            setContentView(R.layout.simplecropimage_crop);

        cropImageView = (CropImageView) findViewById(R.id.image);
        // Missing aspect extras give 0, a free frame; the shade alpha defaults to 136.
        cropImageView.setBitmap(bitmap, intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0), intent.getIntExtra("alpha", 136));

        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        Rect rect = cropImageView.getCropRect();
        // An empty rect means the frame lies wholly off the bitmap, so the whole bitmap is used
        // instead.
        if (rect.isEmpty())
            rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());

        int width = outputX;
        int height = outputY;
        // Both sizes must be positive to be used, and one alone is ignored. Otherwise the longer
        // side is capped at MAX_SIDE: a 2000 by 1000 crop gets scale 0.512 and becomes 1024 by
        // 512, while an 800 by 600 crop keeps scale 1.
        if (width <= 0 || height <= 0) {
            float scale = Math.min(1f, (float) MAX_SIDE / Math.max(cropped.getWidth(), cropped.getHeight()));
            // Rounding can reach 0 for a very thin crop, so each side is kept at least 1.
            width = Math.max(1, Math.round(cropped.getWidth() * scale));
            height = Math.max(1, Math.round(cropped.getHeight() * scale));
        }
        // Given sizes are applied exactly, even when they change the crop's proportions; an
        // unchanged size skips the extra copy.
        if (width != cropped.getWidth() || height != cropped.getHeight())
            cropped = Bitmap.createScaledBitmap(cropped, width, height, true);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        Intent result = new Intent();
        // The JPEG bytes travel back inside the result Intent's extras.
        result.putExtra("data", stream.toByteArray());
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Decodes the file no larger than MAX_DECODE_SIDE and turns it upright as its EXIF data says.
     */
    private static Bitmap loadBitmap(String path) {
        if (path == null)
            return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass reads only the dimensions, without allocating pixels.
            BitmapFactory.decodeFile(path, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side, by integer division, fits
            // MAX_DECODE_SIDE: a 5000 by 3000 file gives 5000, 2500, 1250, so inSampleSize ends at
            // 4. Dimensions that could not be read are never above the limit, so the loop ends at
            // once and the full decode below yields null.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIDE)
                options.inSampleSize *= 2;
            Bitmap decoded = BitmapFactory.decodeFile(path, options);
            if (decoded == null)
                return null;

            int degrees = 0;
            try {
                int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three rotation values count; any other EXIF orientation, mirrored ones
                // included, is treated as upright.
                degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (Exception e) {
                // No readable EXIF data: the image is taken as upright.
            }
            if (degrees == 0)
                return decoded;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // The rotated copy is filtered, and for 90 and 270 degrees its width and height are
            // swapped.
            return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        } catch (Exception e) {
            // Decode and rotation failures are logged and reported as null, which onCreate turns
            // into RESULT_CANCELED.
            Log.e(TAG, "Cannot read " + path, e);
            return null;
        }
    }
}
