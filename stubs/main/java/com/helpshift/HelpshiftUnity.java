// Stand-in for the Helpshift Unity SDK (not served): takes the support pushes the app receives.
// Each push is logged and kept for the host to read.
package com.helpshift;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpshiftUnity {
    private static final String TAG = "Helpshift";
    private static final List<Map<String, String>> pushes = new ArrayList<>();

    public static void handlePush(Context context, Map<String, String> data) {
        Log.i(TAG, "handlePush(" + data + ")");
        synchronized (pushes) {
            pushes.add(new HashMap<>(data));
        }
    }

    /** The data of the pushes handled so far, oldest first. */
    public static List<Map<String, String>> pushes() {
        synchronized (pushes) {
            return new ArrayList<>(pushes);
        }
    }

    public static void clearPushes() {
        synchronized (pushes) {
            pushes.clear();
        }
    }
}
