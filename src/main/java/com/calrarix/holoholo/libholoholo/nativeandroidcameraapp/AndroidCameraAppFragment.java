/*
 * Runs one capture through the device's camera app on Unity's behalf and reports the outcome to a
 * Unity object by message. The fragment reads the target object and method names from its
 * arguments. While no file path is stored, onCreateView creates a uniquely named .jpg in the app's
 * external pictures folder and starts the camera intent pointed at that file. When the result
 * arrives, processResult checks that the file begins like a JPEG and sends Unity the path, an
 * empty string on cancel, or a format error key. After any such message the fragment removes
 * itself, and outputFilePath and outputFileUri carry the capture between these steps.
 */
package com.calrarix.holoholo.libholoholo.nativeandroidcameraapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AndroidCameraAppFragment extends Fragment {

    /**
     * Unity target names taken from the fragment arguments; both stay null if no arguments were
     * set.
     */
    private String gameObjectName;
    private String callbackName;

    private static final String IMAGE_NAME_FORMAT = "POISUBMIT_%s_";
    private static final String POI_DIRECTORY = "poiSubmission";
    /**
     * Sent in place of a path when the captured file does not start like a JPEG.
     */
    private static final String IMAGE_FORMAT_ERROR = "poi_image_format_error";

    /**
     * Set by createImageFile. It is null until then, which is what lets onCreateView start a
     * capture, and it becomes an empty string after a cancel.
     */
    private String outputFilePath;
    private Uri outputFileUri;

    /**
     * Never assigned, so it holds 0, and both the capture request and the check in processResult
     * use request code 0.
     */
    private static int GET_IMAGE;

    public AndroidCameraAppFragment() {
        // Kept across configuration changes, so a pending capture keeps its file and its result
        // comes back to this instance.
        setRetainInstance(true);
    }

    /**
     * Starts the capture only when some activity handles ACTION_IMAGE_CAPTURE and the target file
     * could be made. If either fails, nothing is started and no Unity message is sent.
     */
    private void getImage() {

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) != null) {
            // create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                // Error occurred while creating the File
                e.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From Android M onward the camera app gets a FileProvider content URI with
                    // read and write grants; the authority must match a provider declared as this
                    // package name plus .fileprovider. Below M a plain file URI is passed.
                    outputFileUri = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", photoFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    outputFileUri = Uri.fromFile(photoFile);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                // Started from the fragment itself, so the result is delivered to this fragment's
                // onActivityResult.
                startActivityForResult(intent, GET_IMAGE);
            }
        }
    }

    private File createImageFile() throws IOException {

        Context context = UnityPlayer.currentActivity.getApplicationContext();

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The prefix becomes POISUBMIT_ followed by the yyyyMMdd_HHmmss stamp and an underscore.
        // createTempFile then adds a random part and .jpg, so two captures in the same second
        // still get distinct files.
        String imageFileName = String.format(IMAGE_NAME_FORMAT, timeStamp);

        // Creat custom cameraAppDir for POI submission images
        File cameraAppDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + POI_DIRECTORY );
        // The result is ignored; if the folder cannot be made, createTempFile throws IOException,
        // which getImage catches.
        cameraAppDir.mkdirs();

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                cameraAppDir      /* directory */
        );

        Log.d("AndroidCameraApp", "Absolute path is " + image.getCanonicalPath());

        // Remember the path for the Unity callback
        outputFilePath = image.getCanonicalPath();

        return image;
    }

    /**
     * Only request code GET_IMAGE is handled; other results are ignored and leave the fragment
     * attached. A result code other than OK or CANCELED skips both branches and still sends the
     * stored path.
     */
    private void processResult(int requestCode, int resultCode, Intent data) {

        BufferedInputStream bufferedInputStream;

        // Get Image Capture Result
        if(requestCode == GET_IMAGE) {

            if(resultCode == Activity.RESULT_CANCELED ) {

                // Clean up an orphaned empty file.
                File outputFile = new File( outputFilePath );
                // The camera app can leave the pre-created file empty, so it is deleted, and Unity
                // then receives the empty string through the call after this block.
                if( outputFile.exists() )
                    outputFile.delete();

                outputFilePath = "";
            }
            else if(resultCode == Activity.RESULT_OK) {

                // Make sure the resulting image file is a valid jpeg (If not, bad things happen in Unity)
                bufferedInputStream = createBufferedInputStreamFromUri(outputFileUri);
                // The stream is closed only after the check, because the check reads from it.
                boolean isGoodJPEG = isValidJPEG(bufferedInputStream);

                if(null != bufferedInputStream) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException ex) {
                        // Nothing to do here.
                    }
                }

                if(!isGoodJPEG) {
                    makeUnityCallback(IMAGE_FORMAT_ERROR, gameObjectName, callbackName);
                    return;
                }
            }

            // Reached on cancel with an empty path and on success with a path whose file passed
            // the JPEG check.
            makeUnityCallback(outputFilePath, gameObjectName, callbackName);
        }
    }

    private BufferedInputStream createBufferedInputStreamFromUri(Uri outputFileUri) {

        InputStream imageStream = null;

        Context context = UnityPlayer.currentActivity.getApplicationContext();

        try {
            imageStream = context.getContentResolver().openInputStream(outputFileUri);
        } catch (FileNotFoundException e) {
            Log.d("AndroidCameraApp", e.getMessage());
        }

        // If opening failed, imageStream is still null and is wrapped as it is.
        return new BufferedInputStream(imageStream);
    }

    /**
     * Reads the first two bytes and rewinds, with mark(3) keeping room for them; a JPEG starts
     * with FF D8, the start-of-image marker. A file shorter than two bytes leaves zeros in c, so
     * an empty capture gives false, as does any IOException.
     */
    private static boolean isValidJPEG(BufferedInputStream bufferedInputStream) {
        try
        {
            byte[] c = new byte[2];

            bufferedInputStream.mark(3);
            bufferedInputStream.read(c, 0, 2);
            bufferedInputStream.reset();

            return ((0xFF & c[0]) == 0xFF) && ((0xFF & c[1]) == 0xD8);
        } catch (IOException e) {
            return false;
        }
    }

    private void makeUnityCallback(String outputPathAndFileName, String gameObjectName, String callbackName) {

        Log.d("AndroidCameraApp", String.format("output: %s", outputPathAndFileName));

        // Unity gets the result before the fragment removes itself. The transaction commit is
        // asynchronous, so the removal happens on a later pass of the main thread.
        UnityPlayer.UnitySendMessage(gameObjectName, callbackName, outputPathAndFileName);
        // The manager the fragment is attached to now, which after a recreation is the new one.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle !=null) {
            // Both keys must be set by whoever creates the fragment; a missing key leaves that
            // name null.
            gameObjectName = bundle.getString("gameObjectName");
            callbackName = bundle.getString("callbackName");
        }
        else
        {
            Log.d("AndroidCameraApp", "Bundle arguments not found.");
        }

        // Capture starts once per fragment instance. A view recreated while the capture is pending
        // waits for its result.
        if (outputFilePath == null) {
            getImage();
        }

        // The base Fragment returns null here, so the fragment shows no view and exists only to
        // run the capture.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        processResult(requestCode, resultCode, data);
    }
}
