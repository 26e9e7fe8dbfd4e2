/*
 * Launches the crop activity for an image path and turns its result into a UserImageDTO. The DTO
 * holds the cropped image as Base64, a 200×200 thumbnail centred on a detected face, and the
 * default privacy flag. PerformCrop(String) must run first to store the path and layout. The host
 * activity must then forward its result to OnActivityResult, which acts only on
 * CROP_IMAGE_REQUEST_CODE.
 */
package net.wellevo.matchup.activities.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.libs.simplecropimage.CropImage;
import net.wellevo.matchup.models.UserImageDTO;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class ImageCropHandler implements Serializable {

    private int layout;
    public static final int CROP_IMAGE_REQUEST_CODE = 2;

    /**
     * Cuts the longer side down to a square of the shorter side around the given centre in pixels,
     * clamped inside the image. For 400×300 with centerX 350: side 300, offset max(0,
     * 350−150)=200, clamped to min(100, 200)=100, giving columns 100–399. A square input is
     * returned as the same object.
     */
    public static Bitmap cropSquareBitmap(Bitmap image,float centerX, float centerY)
    {
        if (image.getWidth() != image.getHeight()) {
            // Crop to make square, based on centre point of face
            int target_wh = Math.min(image.getWidth(),image.getHeight());
            int target_x = (int)Math.max(0,centerX - target_wh/2);
            int target_y = (int)Math.max(0,centerY - target_wh/2);
            Bitmap dstBmp;
            if (image.getWidth() >= image.getHeight()) {

                dstBmp = Bitmap.createBitmap(
                        image,
                        Math.min(image.getWidth() - image.getHeight(),target_x),
                        0,
                        image.getHeight(),
                        image.getHeight()
                );

            } else { //tall

                dstBmp = Bitmap.createBitmap(
                        image,
                        0,
                        Math.min(image.getHeight() - image.getWidth(),target_y),
                        image.getWidth(),
                        image.getWidth()
                );
            }
            return dstBmp;
        }
        return image;
    }

    private Bitmap highlightBitmap;

    public void setHighlightBitmap(Bitmap highlightBitmap) {
        this.highlightBitmap = highlightBitmap;
    }

    /**
     * Stores the path read by the private overload and selects the cropbigimage layout before
     * launching.
     */
    public void PerformCrop(String mFileUri)
    {
        this.mFileUri = mFileUri;
        setLayout(R.layout.cropbigimage);
        PerformCrop(640,640,640,640,CROP_IMAGE_REQUEST_CODE);
    }


    private void PerformCrop(int aspectX, int aspectY, int outputX, int outputY, int requestCode)
    {
        try {
            Intent intent = new Intent(ContextProvider.getActivityContext().getApplicationContext(),CropImage.class);
            intent.putExtra("image-path",mFileUri);
            intent.putExtra("scale",true);
            intent.putExtra("outputX", 0);
            intent.putExtra("outputY", 0);
            intent.putExtra("aspectX", 0);
            intent.putExtra("aspectY", 0);
            // Extras are keyed by string names that the CropImage activity reads; the privacy flag
            // sent here is the same one later copied into the DTO.
            intent.putExtra("IsPrivate",getIsDefaultPrivate());
            intent.putExtra("alpha",200);
            intent.putExtra("Layout",getLayout());

            intent.putExtra("return-data", true);
            // An optional highlight bitmap is sent as JPEG bytes at quality 80 under "CropBitmap".
            if(highlightBitmap!=null)
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                highlightBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                byte[] byteArray = stream.toByteArray();
                intent.putExtra("CropBitmap", byteArray);
            }

            ContextProvider.getActivityContext().startActivityForResult(intent, requestCode);
        }
        catch (ActivityNotFoundException e) {


            // Only a missing activity is caught; the user sees an alert crouton and no result will
            // arrive.
            String errorMessage = "Your device doesn't support the crop.";
            MatchupCrouton.makeText(ContextProvider.getActivityContext(), errorMessage, Style.ALERT).show();


        }
    }


    private String mFileUri;

    /**
     * Fills the existing DTO in place. With another request code, a non-OK result or null data, it
     * keeps its previous values.
     */
    public void OnActivityResult(int requestCode, int resultCode,Intent data)
    {
        if(requestCode==CROP_IMAGE_REQUEST_CODE)

            if(resultCode==Activity.RESULT_OK) {

                if (data != null) {
                    byte[] image = data.getByteArrayExtra("data");

                    // The same cropped bytes under "data" become the Base64 image and the source
                    // of the thumbnail.
                    userImageDTO.Image = ImageHelper.ToBase64(image);
                    Bitmap thumb_bm = CropThumbnail(image);
                    userImageDTO.Thumbnail = ImageHelper.GetBitmapAsBase64String(thumb_bm);
                    userImageDTO.IsPrivate = getIsDefaultPrivate();

                }
            }
    }

    private Bitmap CropThumbnail(byte[] imageBytes)
    {
        // Decode byte array into bitmap
        BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
        // Android's FaceDetector works only on RGB_565 bitmaps.
        bitmap_options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bitmap_options);


        int IMAGE_SIZE = 200;
        float centerX = 0.5f;
        float centerY = 0.5f;

        // Automatic centre point detection for face
        FaceDetector face_detector = new FaceDetector(image.getWidth(), image.getHeight(),1);
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        int face_count = face_detector.findFaces(image, faces);

        // With no face, the centre stays at 0.5 pixels, so cropSquareBitmap's offset is 0 and the
        // square starts at the left or top edge.
        if(face_count>0) {
            PointF point = new PointF();
            faces[0].getMidPoint(point);

            centerX = point.x;
            centerY = point.y;
        }


        Bitmap dstBmp = cropSquareBitmap(image, centerX, centerY);

        // The square is scaled with filtering to 200×200 whatever its source size.
        return Bitmap.createScaledBitmap(dstBmp, IMAGE_SIZE, IMAGE_SIZE, true);
    }


    public boolean getIsDefaultPrivate() {
        return isDefaultPrivate;
    }

    public void setIsDefaultPrivate(boolean isDefaultPrivate) {
        this.isDefaultPrivate = isDefaultPrivate;
    }

    private boolean isDefaultPrivate;



    /**
     * Inserts the bitmap into MediaStore with the title "Title" and returns the URI of the new
     * entry.
     */
    public Uri getImageUri(Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        String path = MediaStore.Images.Media.insertImage(ContextProvider.getActivityContext().getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Starts non-null so OnActivityResult can fill it directly; the setter may swap in another DTO
     * to be filled.
     */
    private UserImageDTO userImageDTO = new UserImageDTO();

    public UserImageDTO getUserImageDTO() {
        return userImageDTO;
    }

    public void setUserImageDTO(UserImageDTO userImageDTO) {
        this.userImageDTO = userImageDTO;
    }


    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }
}
