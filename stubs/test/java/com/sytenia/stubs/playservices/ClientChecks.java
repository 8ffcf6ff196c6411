// Stand-in for the device's Google Play services (not present under Robolectric): the service
// answers a new client's availability check at once, while the app that made the client is still
// installed (under Robolectric a check left for later can outlive the test's app and kill the
// client library's handler thread).
package com.sytenia.stubs.playservices;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

final class ClientChecks {
    private ClientChecks() {
    }

    static void settle() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("GoogleApiHandler")) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }
}
