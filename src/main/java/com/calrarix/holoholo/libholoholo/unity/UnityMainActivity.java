/*
 * This activity connects Unity-side calls with Android activity events. Callers register a request
 * code with a game object and method name; onActivityResult sends the result code to that target
 * through UnityPlayer.UnitySendMessage and hands unregistered codes to
 * ClientKt.handleActivityResult. The constructor builds the game components from
 * GameModule.create, onCreate initializes them, and getComponent finds one by type. Each lifecycle
 * callback also advances a LifecycleRegistry so the activity can serve as a LifecycleOwner. The
 * callbacks are also forwarded to an Appboy wrapper that is created in onCreate, so that wrapper
 * must exist before the other callbacks run.
 */
package com.calrarix.holoholo.libholoholo.unity;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.appboy.unity.AppboyUnityActivityWrapper;
import com.sytenia.background.ClientKt;
import com.calrarix.holoholo.libholoholo.unity.component.GameComponent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UnityMainActivity extends UnityPlayerActivity implements LifecycleOwner {
    private static final String TAG = "UnityMainActivity";
    /**
     * Keyed by request code. Registering the same code again replaces the earlier target.
     */
    private final Map<Integer, UnityCallbackInfo> activityCallbacks =
            new HashMap<>();
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);


    private final Collection<GameComponent> components;
    private static final String ANDROID_PERMISSION_SERVICE_GAME_OBJECT = "AndroidPermissionService";
    private static final String ANDROID_PERMISSION_SERVICE_CALLBACK = "OnPermissionDialogResponse";
    private AppboyUnityActivityWrapper mAppboyUnityActivityWrapper;


    public UnityMainActivity() {
        // The registry is marked INITIALIZED before the components are created.
        lifecycleRegistry.markState(Lifecycle.State.INITIALIZED);
        components = GameModule.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UnityCallbackInfo activityCallbackInfo = activityCallbacks.get(requestCode);
        if (activityCallbackInfo != null) {
            UnityPlayer.UnitySendMessage(
                    activityCallbackInfo.mGameObjectName,
                    activityCallbackInfo.mMethodName,
                    String.valueOf(resultCode));
        } else {
            ClientKt.handleActivityResult(requestCode, data);
        }
    }

    public void updateGallery(String path) {
        Uri contentUri = Uri.parse("file://" + path);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        sendBroadcast(intent);
    }

    /**
     * Returns the first component, in collection order, that is an instance of componentType or of
     * a subtype. Returns null when none matches.
     */
    public GameComponent getComponent(Class componentType) {
        for (GameComponent component : components) {
            if (componentType.isInstance(component)) {
                return component;
            }
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission result is passed on with null data. Unity receives only the request code;
        // the permissions and grant results are not forwarded.
        ClientKt.handleActivityResult(requestCode, null);
        UnityPlayer.UnitySendMessage(ANDROID_PERMISSION_SERVICE_GAME_OBJECT, ANDROID_PERMISSION_SERVICE_CALLBACK, String.valueOf(requestCode));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (GameComponent component : components) {
            // Each component receives this activity for both arguments.
            component.initialize(this, this);
        }

        // disable the appboy sdk by default.
        UnityPlayer.currentActivity.getSharedPreferences("persistent.com.appboy.storage.sdk_enabled_cache", Context.MODE_PRIVATE).edit().putBoolean("appboy_sdk_disabled", true).apply();

        // CREATED is marked only after every component has been initialized.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        mAppboyUnityActivityWrapper = new AppboyUnityActivityWrapper();
        // onStart, onResume, onPause, onStop and onNewIntent dereference this wrapper, so they
        // rely on onCreate having run first.
        mAppboyUnityActivityWrapper.onCreateCalled(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleRegistry.markState(Lifecycle.State.DESTROYED);
    }

    @Override
    public void onPause() {
        mAppboyUnityActivityWrapper.onPauseCalled(this);
        super.onPause();
        // Pausing moves the registry back to STARTED, and onStop moves it back to CREATED,
        // mirroring the forward steps.
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
        ClientKt.initializeBackgroundService(this);
        mAppboyUnityActivityWrapper.onResumeCalled(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
        mAppboyUnityActivityWrapper.onStartCalled(this);
    }

    @Override
    public void onStop() {
        mAppboyUnityActivityWrapper.onStopCalled(this);
        super.onStop();
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mAppboyUnityActivityWrapper.onNewIntentCalled(intent, this);
    }


    public void registerActivityCallback(int requestCode, String gameObjectName, String methodName) {
        UnityCallbackInfo activityCallbackInfo = new UnityCallbackInfo();
        activityCallbackInfo.mGameObjectName = gameObjectName;
        activityCallbackInfo.mMethodName = methodName;
        activityCallbacks.put(requestCode, activityCallbackInfo);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public void shareImageFiles(int requestCode, String[] filePaths) {
        Context context = getApplicationContext();
        // The authority is the package name plus ".fileprovider". FileProvider.getUriForFile
        // throws IllegalArgumentException for a file outside the paths configured for that
        // provider.
        String fileProviderAuthority = context.getPackageName() + ".fileprovider";
        Intent shareIntent = new Intent();
        // Exactly one path uses ACTION_SEND with a single URI. Any other count, including zero,
        // uses ACTION_SEND_MULTIPLE, with an empty list when there are zero paths.
        if (filePaths.length == 1) {
            shareIntent.setAction(Intent.ACTION_SEND);
            File file = new File(filePaths[0]);
            Uri bmpUri = FileProvider.getUriForFile(context, fileProviderAuthority, file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        } else {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();
            for (String filePath : filePaths) {
                File file = new File(filePath);
                Uri bmpUri = FileProvider.getUriForFile(context, fileProviderAuthority, file);
                uris.add(bmpUri);
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // The MIME type is image/jpeg whatever the files actually contain.
        shareIntent.setType("image/jpeg");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The chooser has no title. Its result returns through onActivityResult under requestCode,
        // so registering that code beforehand routes the result to Unity.
        startActivityForResult(Intent.createChooser(shareIntent, null), requestCode);
    }

    /**
     * Holds the game object and method that receive a registered result.
     */
    private final class UnityCallbackInfo {
        public String mGameObjectName;
        public String mMethodName;
    }
}
