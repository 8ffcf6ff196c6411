// Stand-in for the device's Google Play services activity recognition service (not present under
// Robolectric): a Robolectric shadow of ActivityRecognitionClient that keeps the PendingIntents
// registered for activity updates and for activity transitions, and lets the host deliver results
// to them.
package com.sytenia.stubs.playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(ActivityRecognitionClient.class)
public class ShadowActivityRecognitionClient {
    private static final Object lock = new Object();

    @Implementation
    protected void __constructor__(Context context) {
        ClientChecks.settle();
    }

    /** Detection interval in ms by PendingIntent. */
    private static final Map<PendingIntent, Long> activityUpdates = new LinkedHashMap<>();
    private static final Map<PendingIntent, ActivityTransitionRequest> transitionUpdates =
            new LinkedHashMap<>();

    @Implementation
    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (lock) {
            activityUpdates.put(callbackIntent, detectionIntervalMillis);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (lock) {
            activityUpdates.remove(callbackIntent);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    public Task<Void> requestActivityTransitionUpdates(
            ActivityTransitionRequest activityTransitionRequest, PendingIntent pendingIntent) {
        synchronized (lock) {
            transitionUpdates.put(pendingIntent, activityTransitionRequest);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        synchronized (lock) {
            transitionUpdates.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /** Host control: the PendingIntents registered for activity updates, with their intervals. */
    public static Map<PendingIntent, Long> getActivityUpdates() {
        synchronized (lock) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(activityUpdates));
        }
    }

    /** Host control: the PendingIntents registered for activity transitions, with their requests. */
    public static Map<PendingIntent, ActivityTransitionRequest> getTransitionUpdates() {
        synchronized (lock) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(transitionUpdates));
        }
    }

    /**
     * Host control: delivers an activity result to every PendingIntent registered for activity
     * updates. A cancelled PendingIntent is dropped, as the service drops it.
     */
    public static void sendActivityResult(ActivityRecognitionResult result) {
        Intent fillIn = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(
                result, fillIn, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        List<PendingIntent> targets;
        synchronized (lock) {
            targets = new ArrayList<>(activityUpdates.keySet());
        }
        for (PendingIntent target : targets) {
            if (!send(target, fillIn)) {
                synchronized (lock) {
                    activityUpdates.remove(target);
                }
            }
        }
    }

    /**
     * Host control: delivers an activity transition result to every PendingIntent registered for
     * activity transitions. A cancelled PendingIntent is dropped.
     */
    public static void sendTransitionResult(ActivityTransitionResult result) {
        Intent fillIn = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(
                result, fillIn, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        List<PendingIntent> targets;
        synchronized (lock) {
            targets = new ArrayList<>(transitionUpdates.keySet());
        }
        for (PendingIntent target : targets) {
            if (!send(target, fillIn)) {
                synchronized (lock) {
                    transitionUpdates.remove(target);
                }
            }
        }
    }

    /** Host control: forgets every registration. */
    public static void reset() {
        synchronized (lock) {
            activityUpdates.clear();
            transitionUpdates.clear();
        }
    }

    private static boolean send(PendingIntent target, Intent fillIn) {
        try {
            target.send(RuntimeEnvironment.getApplication(), 0, new Intent(fillIn));
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }
}
