// Stand-in for the Unity engine's player (not served): holds the current activity and takes the
// messages the plug-ins send to the game's objects. There is no game here, so each message is
// logged and kept for the host (a test or the example) to read.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    private static final String TAG = "Unity";
    private static final List<String[]> messages = new ArrayList<>();

    public static Activity currentActivity;

    static {
        // As the engine does, the game's native libraries are loaded when the player is first used.
        System.loadLibrary("SyteNiaPlugin");
        System.loadLibrary("adventuresync");
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, "UnitySendMessage(" + object + ", " + method + ", " + message + ")");
        synchronized (messages) {
            messages.add(new String[] {object, method, message});
        }
    }

    /** The messages sent so far, each as {object, method, message}, oldest first. */
    public static List<String[]> sentMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public static void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
