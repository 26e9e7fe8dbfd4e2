package net.wellevo.matchup.helpers;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.util.Arrays;

import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.dragdrop.FastBlur;
import net.wellevo.matchup.http.apache.ActionScheduledTask;
import net.wellevo.matchup.http.apache.CompleteTask;
import net.wellevo.matchup.http.apache.ScheduledTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

/**
 * Loads image bytes into image views off the UI thread. The view-model stored under the
 * ImageHelperTaskId tag is checked before decoding and again on the UI thread, so a recycled view
 * never shows a stale picture.
 */
public class CachedImageHelper
{
    /**
     * Square-cropped, unblurred overload. The useAnimation flag is passed on, but the other
     * overload ignores it.
     */
    public static Task setImageBitmap(final ImageView imageView, final ImageViewModel imageViewModel, final byte[] image, boolean useAnimation)
    {
        return setImageBitmap(imageView, imageViewModel, image, useAnimation, true, false);
    }

    public static Task setImageBitmap(final ImageView imageView, final ImageViewModel imageViewModel, final byte[] image, final boolean useAnimation, final boolean forceSquare, final boolean isBlurred)
    {
        // Captured once here. The first pass sets the dirty flag, so the second, full-size pass
        // always sets the bitmap without animation.
        final boolean usingAnimation = !imageViewModel.getIsDirty(); //only animate on first set

        //set tag, so we don't set the wrong picture in case reuse happens
        imageView.setTag(R.id.ImageHelperTaskId, imageViewModel);

        //disk task
        ScheduledTask blurredScheduledTask = new ScheduledTask()
        {
            @Override
            public void run()
            {
                // Identity comparison: a view reused for another model has a different tag object,
                // and the work is skipped.
                if (imageView.getTag(R.id.ImageHelperTaskId) == imageViewModel)
                {
                    //calculate bitmap
                    Bitmap bitmap = ImageHelper.GetReducedImageAsBitmap(imageView, image, false);

                    //convert to square bitmap, crop it
                    if (forceSquare)
                    {
                        bitmap = ImageHelper.getSquareImageBitmap(bitmap);
                    }

                    // When blurred, only this reduced-size pass draws; the delayed full-size task
                    // skips its body.
                    if(isBlurred) {
                        bitmap = FastBlur.doBlur(bitmap, 20, false);
                    }

                    final Bitmap finalBitmap = bitmap;

                    //execute following code on ui thread
                    ContextProvider.getActivityContext().runOnUi(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //if the image is not reused
                            if (imageView.getTag(R.id.ImageHelperTaskId) == imageViewModel)
                            {
                                if (!usingAnimation)
                                {
                                    //set bitmap on imageview
                                    imageView.setImageBitmap(finalBitmap);
                                }
                                else
                                {
                                    //set the image on imageview with an animation
                                    ImageAnimationHelper.ImageViewAnimatedChange(ContextProvider.getActivityContext(), imageView, finalBitmap);
                                }

                                //set dirty marker
                                imageViewModel.setIsDirty(true);
                            }
                        }
                    });
                }

            }
        };
        // Fast pass: a reduced image goes up first, then the task below replaces it with the
        // full-resolution decode.
        blurredScheduledTask.execute();

        //disk task
        ScheduledTask scheduledTask = new ScheduledTask()
        {
            @Override
            public void run()
            {
                // Besides the reuse check, blurred images never get the full-size replacement, so
                // the blur branch below never runs.
                if (imageView.getTag(R.id.ImageHelperTaskId) == imageViewModel && !isBlurred)
                {
                    //calculate bitmap
                    Bitmap bitmap = ImageHelper.GetImageAsBitmap(null, image, false);

                    //convert to square bitmap, crop it
                    if (forceSquare)
                    {
                        bitmap = ImageHelper.getSquareImageBitmap(bitmap);
                    }

                    if(isBlurred) {
                        bitmap = FastBlur.doBlur(bitmap, 20, false);
                    }

                    final Bitmap finalBitmap = bitmap;
                    //execute following code on ui thread
                    ContextProvider.getActivityContext().runOnUi(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //if the image is not reused
                            if (imageView.getTag(R.id.ImageHelperTaskId) == imageViewModel)
                            {
                                //set bitmap on imageview
                                imageView.setImageBitmap(finalBitmap);
                            }
                        }
                    });

                    // super.run() is reached only when the image was set; on reuse or blur it is
                    // skipped.
                    super.run();
                }

            }
        };

        //set delay
        scheduledTask.setDelay(1000);
        // Starts 1000 ms later, so the reduced bitmap normally shows before the full one replaces
        // it.
        scheduledTask.execute();

        // Only the delayed full-size task is returned; the reduced task cannot be reached through
        // it.
        return scheduledTask;
    }

    public static Task setThumbnailBitmap(final ImageView imageView, final UserViewModel userViewModel, final byte[] thumbnail, boolean useAnimation, boolean useRoundedCorners)
    {
        return setThumbnailBitmap(imageView, userViewModel, thumbnail, useAnimation, useRoundedCorners, false);
    }

    /**
     * Thumbnail for a user. The ImageHelperSize tag keeps the last bytes shown, so rebinding the
     * same thumbnail does not flash the placeholder.
     */
    public static Task setThumbnailBitmap(final ImageView imageView, final UserViewModel userViewModel, final byte[] thumbnail, boolean useAnimation, final boolean useRoundedCorners, final boolean isBlurred)
    {
        Task task;

        // Unlike the ImageViewModel overloads, useAnimation is honoured here as well as the dirty
        // flag.
        final boolean usingAnimation = !userViewModel.getIsDirty() && useAnimation; //only animate on first set

        //if the size of the thumbnail changed (no data array or new data array)
        if (!(imageView.getTag(R.id.ImageHelperSize) instanceof byte[]) || !Arrays.equals((byte[]) imageView.getTag(R.id.ImageHelperSize), thumbnail))
        {
            //set default image for widget
            int default_resourceId = R.drawable.matchup_nearby_default;
            // The rounded variant needs a circular placeholder so the shape does not jump when the
            // real picture arrives.
            if(useRoundedCorners)
            {
                default_resourceId = R.drawable.matchup_default_circle; //*** set default rounded picture ***
            }
            imageView.setImageResource(default_resourceId);
        }

        //set tag, so we don't set the wrong picture in case reuse happens
        imageView.setTag(R.id.ImageHelperTaskId, userViewModel);

        //if thumbnail is null => imageview does not need to be set
        if (thumbnail == null)
        {
            // A null thumbnail leaves the placeholder (or the unchanged picture) showing and gives
            // back an already-completed task.
            task = new CompleteTask();
        }
        else
        {

            final ActionScheduledTask actionScheduledTask = new ActionScheduledTask();
            actionScheduledTask.setAction(new Action<Void>() {
                @Override
                public void perform(Void obj) {

                //calculate bitmap
                Bitmap bitmap;
                if(isBlurred) {
                    // Blurred thumbnails ignore useRoundedCorners.
                    bitmap = ImageHelper.GetReducedImageAsBitmap(imageView, thumbnail, false);
                    bitmap = FastBlur.doBlur(bitmap, 20, false);
                }
                else {
                    bitmap = ImageHelper.GetImageAsBitmap(imageView, thumbnail, useRoundedCorners);
                }

                //only set the bitmap if it is not the same as we already got
                if (bitmap != null && (!(imageView.getDrawable() instanceof BitmapDrawable) || bitmap.getByteCount() != ((BitmapDrawable) imageView.getDrawable()).getBitmap().getByteCount()))
                {
                    // Comparing byte counts is only a heuristic: two different pictures with the
                    // same dimensions and config count as the same and are not swapped.
                    final Bitmap finalBitmap = bitmap; //copy to final variable, needed for runOnUi

                    //if the image is not reused
                    if (imageView.getTag(R.id.ImageHelperTaskId) == userViewModel)
                    {
                        //execute following code on ui thread
                        ContextProvider.getActivityContext().runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                //don't change the image if there is no drawable or the finished bitmap is the same size
                                if (finalBitmap == null
                                        || imageView.getDrawable() == null
                                        || (imageView.getDrawable() instanceof BitmapDrawable
                                        && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null
                                        && finalBitmap.getByteCount() == ((BitmapDrawable) imageView.getDrawable()).getBitmap().getByteCount()))
                                {
                                    // The check runs again on the UI thread because the drawable
                                    // may have changed since the background comparison. If the
                                    // view has no drawable at all, nothing is set.
                                    return;
                                }

                                //if the image is not reused
                                if (imageView.getTag(R.id.ImageHelperTaskId) == userViewModel)
                                {
                                    // The thumbnail is never null here; the null branch returns
                                    // earlier.
                                    Log.d(CachedImageHelper.class.getSimpleName(), "Change to " + userViewModel.getNickname() + " with thumbnail of size " + (thumbnail == null ? 0 : thumbnail.length));
                                    if (!usingAnimation) {
                                        //set bitmap on imageview
                                        imageView.setImageBitmap(finalBitmap);
                                    }
                                    else
                                    {
                                        //set the image on imageview with an animation
                                        ImageAnimationHelper.ImageViewAnimatedChange(ContextProvider.getActivityContext(), imageView, finalBitmap);
                                    }

                                    //set size tag of thumbnail
                                    imageView.setTag(R.id.ImageHelperSize, thumbnail);

                                    //set dirty marker
                                    userViewModel.setIsDirty(true);
                                }
                            }
                        });
                    }
                }
                }
            });

            // A 500 ms delay lets quick scrolling rebind the view first, so the reuse check drops
            // outdated work.
            actionScheduledTask.setDelay(500);
            actionScheduledTask.execute();

            task = actionScheduledTask;
        }

        return task;
    }

    /**
     * Plain thumbnail for an image model. It ignores useAnimation and animates only while the
     * model is not yet dirty.
     */
    public static Task setThumbnailBitmap(final ImageView imageView, final ImageViewModel viewModel, final byte[] thumbnail, boolean useAnimation)
    {
        Task task;

        final boolean usingAnimation = !viewModel.getIsDirty(); //only animate on first set

        //if the size of the thumbnail changed (no data array or new data array)
        if (!(imageView.getTag(R.id.ImageHelperSize) instanceof byte[]) || !Arrays.equals((byte[]) imageView.getTag(R.id.ImageHelperSize), thumbnail))
        {
            // The placeholder shows whenever the bytes differ from those last shown, including the
            // first bind.
            imageView.setImageResource(R.drawable.matchup_nearby_default);
        }

        //set tag, so we don't set the wrong picture in case reuse happens
        imageView.setTag(R.id.ImageHelperTaskId, viewModel);

        //if thumbnail is null => imageview does not need to be set
        if (thumbnail == null)
        {
            task = new CompleteTask();
        }
        else
        {
            //disk task
            ScheduledTask scheduledTask = new ScheduledTask()
            {
                @Override
                public void run()
                {
                    if (imageView.getTag(R.id.ImageHelperTaskId) == viewModel)
                    {
                        //calculate bitmap
                        final Bitmap bitmap = ImageHelper.GetImageAsBitmap(imageView, thumbnail, false);

                        //execute following code on ui thread
                        ContextProvider.getActivityContext().runOnUi(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //if the image is not reused
                                if (imageView.getTag(R.id.ImageHelperTaskId) == viewModel)
                                {
                                    if (!usingAnimation)
                                    {
                                        //set bitmap on imageview
                                        imageView.setImageBitmap(bitmap);
                                    }
                                    else
                                    {
                                        //set the image on imageview with an animation
                                        ImageAnimationHelper.ImageViewAnimatedChange(ContextProvider.getActivityContext(), imageView, bitmap);
                                    }


                                    //set dirty marker
                                    viewModel.setIsDirty(true);

                                    //store associated thumbnail
                                    imageView.setTag(R.id.ImageHelperSize, thumbnail);
                                }
                            }
                        });

                        // super.run() only runs after a matching bind has been posted.
                        super.run();
                    }
                }
            };

            // No delay, unlike the user thumbnail path.
            scheduledTask.setDelay(0);
            scheduledTask.execute();

            task = scheduledTask;
        }

        return task;
    }
}
