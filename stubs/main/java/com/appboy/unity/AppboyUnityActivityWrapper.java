// Stand-in for the Braze/Appboy Unity activity wrapper (not served): the activity reports its
// lifecycle to it. Each call is logged and its name kept for the host to read.
package com.appboy.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppboyUnityActivityWrapper {
    private static final String TAG = "Appboy";
    private static final List<String> calls = new ArrayList<>();

    public void onCreateCalled(Activity activity) {
        record("onCreateCalled");
    }

    public void onStartCalled(Activity activity) {
        record("onStartCalled");
    }

    public void onResumeCalled(Activity activity) {
        record("onResumeCalled");
    }

    public void onPauseCalled(Activity activity) {
        record("onPauseCalled");
    }

    public void onStopCalled(Activity activity) {
        record("onStopCalled");
    }

    public void onNewIntentCalled(Intent intent, Activity activity) {
        record("onNewIntentCalled");
    }

    private static void record(String call) {
        Log.i(TAG, call);
        synchronized (calls) {
            calls.add(call);
        }
    }

    /** The names of the calls made so far, oldest first. */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clearCalls() {
        synchronized (calls) {
            calls.clear();
        }
    }
}
