/*
 * Makes an upright, downscaled copy of a captured photo when its EXIF tag says the photo is
 * rotated, and reports the result to a Unity object. createImageIcon reads the rotation through
 * getExifOrientation. It then decodes the photo at reduced size through
 * decodeSampledBitmapFromStream and calculateInSampleSize, rotates it, writes it as a JPEG next to
 * the original and sends Unity the new path. A photo with no recognized rotation gets an empty
 * string. Failures are sent as "error: " messages through makeErrorCallback.
 */
package com.calrarix.holoholo.libholoholo.nativeandroidcameraapp;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageIconHelper {

    /**
     * Target width and height for downsampling; the decoded size can stay above this, as the
     * calculateInSampleSize example shows.
     */
    private static final int MAX_SIZE = 1024;
    private static final String ICON_NAME_FORMAT = "ICON_%s";
    private static final int BUILD_VERSION_THRESHOLD = Build.VERSION_CODES.M;

    static void createImageIcon(String gameObjectName, String callbackName, String imagePath){

        Matrix matrixImage = new Matrix();

        Context context = UnityPlayer.currentActivity.getApplicationContext();

        int orientation = getExifOrientation(imagePath);

        File photoFile = new File( imagePath );

        Uri imageUri;
        // Uses the same URI scheme as the capture: a FileProvider content URI from Android M
        // onward, and a file URI below it.
        if (Build.VERSION.SDK_INT >= BUILD_VERSION_THRESHOLD ) {
            imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photoFile);
        }
        else {
            imageUri = Uri.fromFile( photoFile );
        }

        // An orientation of 0 covers both an upright photo and one whose tag is missing,
        // unrecognized or unreadable.
        if(orientation != 0) {

            try {
                Bitmap bitmap = decodeSampledBitmapFromStream(imageUri, MAX_SIZE, MAX_SIZE, gameObjectName, callbackName);

                Log.d("AndroidCameraApp", "Rotation is not 0, it's " + orientation);

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // With a 90 or 270 rotation the output swaps width and height, so 2000x1500
                // becomes 1500x2000; the filter flag smooths the resampling.
                matrixImage.postRotate(orientation);

                Bitmap rotatedIconBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrixImage, true);

                Log.d("AndroidCameraApp", "Downsized icon width is " + rotatedIconBitmap.getWidth() + ", height is " + rotatedIconBitmap.getHeight());

                ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
                // Quality 100 favors fidelity over file size, and the whole JPEG is held in memory
                // before it is written.
                rotatedIconBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytesOutputStream);

                // Create icon file location
                File parentFile = photoFile.getParentFile();
                // The icon sits in the photo's folder with ICON_ before the photo's name, so
                // POISUBMIT_x.jpg yields ICON_POISUBMIT_x.jpg. An icon from an earlier run at that
                // path is deleted and rewritten.
                String fileName = String.format(ICON_NAME_FORMAT, photoFile.getName());
                File iconFile = new File(parentFile, fileName);

                Log.d("AndroidCameraApp", "Downsized icon path is " + iconFile.getCanonicalPath());

                // If file already exits in that location, remove
                if (iconFile.exists()) {
                    iconFile.delete();
                }
                // Save the resized image file
                try (FileOutputStream fos = new FileOutputStream(iconFile)) {
                    fos.write(bytesOutputStream.toByteArray());
                }

                // Call the unity callback.
                UnityPlayer.UnitySendMessage( gameObjectName, callbackName, iconFile.getCanonicalPath());
            }
            catch (Exception ex) {
                // Any exception from decoding through writing reaches Unity as an error string
                // instead of a path.
                makeErrorCallback(ex, gameObjectName, callbackName);
            }
        }
        else {
            UnityPlayer.UnitySendMessage( gameObjectName, callbackName, "");
        }
    }

    /**
     * Example: for a 4000x3000 photo with a 1024x1024 request, the halves are 2000x1500. At 1 both
     * halves are at least 1024, so the size doubles to 2. Then 1500/2 is 750, below 1024, so 2 is
     * returned and the photo decodes to about 2000x1500. An image already within the request
     * returns 1.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest sampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) >= reqHeight
                    && (halfWidth / sampleSize) >= reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Two passes: bounds only, then the sampled decode. Each pass opens a fresh stream because the
     * first one has been consumed. Errors go to Unity from here, and the result is null if either
     * pass fails.
     */
    public static Bitmap decodeSampledBitmapFromStream(Uri imageUri, int reqWidth, int reqHeight, String gameObjectName, String callbackName) {

        ContentResolver cr = UnityPlayer.currentActivity.getContentResolver();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try (InputStream stream = cr.openInputStream(imageUri)) {
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception e) {
            makeErrorCallback(e, gameObjectName, callbackName);
            return null;
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap decodedSampledBitmap = null;
        try (InputStream stream = cr.openInputStream(imageUri)) {
            decodedSampledBitmap = BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception e) {
            makeErrorCallback(e, gameObjectName, callbackName);
        }

        return decodedSampledBitmap ;
    }

    /**
     * Maps only the three plain rotation tags to 90, 180 or 270 degrees. Mirrored, normal and
     * undefined values, a missing tag read as -1, and a file ExifInterface cannot open all give 0.
     */
    static int getExifOrientation(String imagePath) {

        ExifInterface exif = null;
        int rotation = 0;
        try {
            exif = new ExifInterface( imagePath );
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        if(exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                // We only recognize a subset of orientation tag values.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            }
        }

        Log.d("AndroidCameraApp", "Orientation is " + rotation );

        return rotation;
    }

    static void makeErrorCallback(Exception e, String gameObjectName, String callbackName) {

        e.printStackTrace();
        // A null exception message is sent as error: null, since String.format renders null as
        // that text.
        UnityPlayer.UnitySendMessage( gameObjectName, callbackName, String.format("error: %s", e.getMessage()));
    }
}
