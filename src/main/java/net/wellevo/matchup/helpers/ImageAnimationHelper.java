/*
 * Swaps an ImageView's bitmap and attaches a fade-in animation from the app's resources.
 */
package net.wellevo.matchup.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import net.wellevo.matchup.common.R;

public class ImageAnimationHelper
{
    public static void ImageViewAnimatedChange(Context c, ImageView v, Bitmap new_image)
    {
        // Any null argument makes the call a no-op, leaving the current image in place.
        if (c == null || v == null || new_image == null)
        {
            return;
        }
        v.setImageBitmap(new_image);
        Animation anim_in = AnimationUtils.loadAnimation(c, R.anim.fade_in);
        v.setAnimation(anim_in);
    }
}
