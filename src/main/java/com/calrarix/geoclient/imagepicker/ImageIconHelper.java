/*
 * Makes an upright JPEG copy of a photo for a Unity game object and reports the result with
 * UnitySendMessage. It reads the EXIF orientation first; if no rotation is needed, it sends an
 * empty string and writes nothing. Otherwise it decodes a downsampled bitmap through a content or
 * file URI, rotates it, and writes it next to the original with an ICON_ prefix. It then sends
 * that file's canonical path, or an "error: ..." message when something fails.
 */
package com.calrarix.geoclient.imagepicker;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageIconHelper {

    /**
     * Target size for both sides in calculateInSampleSize: halving stops once either
     * half-dimension would drop below it.
     */
    private static final int MAX_SIZE = 1024;
    private static final int BUILD_VERSION_THRESHOLD = Build.VERSION_CODES.M;
    /**
     * For an original named "photo.jpg", the icon file is "ICON_photo.jpg" in the same directory.
     */
    private static final String ICON_NAME_FORMAT = "ICON_%s";

    /**
     * The result method receives one of three strings: empty when the EXIF orientation needs no
     * rotation, the icon's canonical path on success, or "error: <message>" from
     * makeErrorCallback.
     */
    static void createImageIcon(final String resultGameObject, final String resultMethodName, String path) {

        final Matrix matrix = new Matrix();

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        int rotation = getExifOrientation(path);
        File originalFile = new File(path);

        Uri imageUri;

        // From API level M on, a FileProvider content URI with authority "<package>.fileprovider"
        // is built; older levels use a plain file URI. Both kinds are opened through the
        // ContentResolver in decodeSampledBitmapFromStream.
        if (Build.VERSION.SDK_INT >= BUILD_VERSION_THRESHOLD) {

            imageUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider",
                    originalFile);

        } else {
            imageUri = Uri.fromFile(originalFile);
        }

        // A rotation of 0 also covers an unreadable EXIF block, a missing tag and the mirrored or
        // transposed orientations, since getExifOrientation maps all of those to 0.
        if (rotation == 0) {
            UnityPlayer.UnitySendMessage(resultGameObject, resultMethodName, "");
            return;
        }

        try {
            Bitmap sourceBitmap = decodeSampledBitmapFromStream(imageUri, MAX_SIZE, MAX_SIZE, resultGameObject, resultMethodName);
            final int width = sourceBitmap.getWidth();
            final int height = sourceBitmap.getHeight();
            matrix.postRotate(rotation);
            // The matrix rotates the whole bitmap, so at 90 or 270 degrees width and height swap;
            // filter=true gives smoother resampling.
            final Bitmap adjustedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, width, height, matrix, true);
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            adjustedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOutputStream);
            File parentDirectory = originalFile.getParentFile();
            String iconFileName = String.format(ICON_NAME_FORMAT, originalFile.getName());
            File iconImageFile = new File(parentDirectory, iconFileName);
            // An icon left by an earlier call for the same original is removed first, so the new
            // bytes fully replace it.
            if (iconImageFile.exists()) {
                iconImageFile.delete();
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(iconImageFile)) {
                fileOutputStream.write(byteOutputStream.toByteArray());
            }
            UnityPlayer.UnitySendMessage(resultGameObject, resultMethodName, iconImageFile.getCanonicalPath());
        } catch (Exception e) {
            makeErrorCallback(e, resultGameObject, resultMethodName);
        }
    }

    /**
     * Example: a 4000x3000 image with target 1024x1024 gives halves 2000x1500; at size 1 both are
     * at least 1024, so the size becomes 2; at 2, 1500/2=750 is below 1024, so 2 is returned and
     * the decode is 2000x1500. Images already within both targets keep 1. The result is a power of
     * two that leaves both sides at or above the target.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {

        int sampleSize = 1;

        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > targetHeight || width > targetWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest sampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) >= targetHeight
                    && (halfWidth / sampleSize) >= targetWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Decodes in two passes. The first pass reads only the bounds, with no pixel memory, to choose
     * inSampleSize; the second pass decodes the pixels. Each pass opens a new stream because the
     * first one is consumed. On an exception it sends the error callback and returns null.
     */
    public static Bitmap decodeSampledBitmapFromStream(Uri uri, int targetWidth, int targetHeight, final String resultGameObject, final String resultMethodName) {
        ContentResolver contentResolver = UnityPlayer.currentActivity.getContentResolver();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Exception e) {
            makeErrorCallback(e, resultGameObject, resultMethodName);
            return null;
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        final Bitmap bitmap;
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Exception e) {
            makeErrorCallback(e, resultGameObject, resultMethodName);
            return null;
        }
        return bitmap;
    }

    /**
     * Returns 90, 180 or 270 for the three rotate tags. Every other orientation value, a missing
     * tag (-1) or an IOException while reading gives 0.
     */
    static int getExifOrientation(String filePath) {
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (exif == null) {
            return 0;
        }

        int rotation = 0;
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

        if (orientation != -1) {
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

        return rotation;
    }

    static void makeErrorCallback(final Exception e, final String resultGameObject, final String resultMethodName) {
        e.printStackTrace();
        // When the exception has no message, String.format renders it as "error: null".
        UnityPlayer.UnitySendMessage(resultGameObject, resultMethodName, String.format("error: %s", e.getMessage()));
    }

}
