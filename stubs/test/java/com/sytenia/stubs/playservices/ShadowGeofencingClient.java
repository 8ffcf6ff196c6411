// Stand-in for the device's Google Play services geofencing service (not present under
// Robolectric): a Robolectric shadow of GeofencingClient that keeps the added geofences by request
// id with the PendingIntent each one fires, and lets the host fire a transition through it.
package com.sytenia.stubs.playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(GeofencingClient.class)
public class ShadowGeofencingClient {
    private static final Object lock = new Object();

    private static final Map<String, Geofence> fences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> pendingIntents = new HashMap<>();

    @Implementation
    protected void __constructor__(Context context) {
        ClientChecks.settle();
    }

    /** A fence with a request id already added replaces the old one. */
    @Implementation
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (lock) {
            for (Geofence fence : request.getGeofences()) {
                fences.put(fence.getRequestId(), fence);
                pendingIntents.put(fence.getRequestId(), pendingIntent);
            }
        }
        return Tasks.forResult(null);
    }

    /** Unknown request ids are ignored. */
    @Implementation
    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (lock) {
            for (String requestId : requestIds) {
                fences.remove(requestId);
                pendingIntents.remove(requestId);
            }
        }
        return Tasks.forResult(null);
    }

    /** Host control: the added geofences by request id, in the order added. */
    public static Map<String, Geofence> getGeofences() {
        synchronized (lock) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(fences));
        }
    }

    /** Host control: the PendingIntent a geofence fires, or null. */
    public static PendingIntent getPendingIntent(String requestId) {
        synchronized (lock) {
            return pendingIntents.get(requestId);
        }
    }

    /**
     * Host control: fires a transition (Geofence.GEOFENCE_TRANSITION_*) of an added geofence at
     * the given location, through its PendingIntent, with the extras GeofencingEvent.fromIntent
     * reads.
     */
    public static void sendTransition(String requestId, int transition, Location location)
            throws PendingIntent.CanceledException {
        Geofence fence;
        PendingIntent pendingIntent;
        synchronized (lock) {
            fence = fences.get(requestId);
            pendingIntent = pendingIntents.get(requestId);
        }
        if (fence == null) {
            throw new IllegalArgumentException("No geofence " + requestId);
        }
        ArrayList<byte[]> geofenceList = new ArrayList<>();
        geofenceList.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        Intent fillIn = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofenceList)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, fillIn);
    }

    /** Host control: forgets every geofence. */
    public static void reset() {
        synchronized (lock) {
            fences.clear();
            pendingIntents.clear();
        }
    }
}
