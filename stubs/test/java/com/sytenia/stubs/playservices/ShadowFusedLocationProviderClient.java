// Stand-in for the device's Google Play services location service (not present under
// Robolectric): a Robolectric shadow of FusedLocationProviderClient that answers from the device
// location the host sets, keeps the registered LocationCallbacks and delivers each new location to
// them on their Loopers. Like the real service, it refuses callers without a location permission.
package com.sytenia.stubs.playservices;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
    private static final Object lock = new Object();

    /** The device's last location; null while none is known. */
    private static Location deviceLocation;
    private static final Map<LocationCallback, Looper> loopers = new LinkedHashMap<>();
    private static final Map<LocationCallback, LocationRequest> requests = new LinkedHashMap<>();

    @Implementation
    protected void __constructor__(Context context) {
        ClientChecks.settle();
    }

    /** Available while the device knows its location. */
    @Implementation
    public Task<LocationAvailability> getLocationAvailability() {
        checkLocationPermission();
        synchronized (lock) {
            return Tasks.forResult(locationAvailability(deviceLocation != null));
        }
    }

    @Implementation
    public Task<Location> getLastLocation() {
        checkLocationPermission();
        synchronized (lock) {
            return Tasks.forResult(deviceLocation == null ? null : new Location(deviceLocation));
        }
    }

    /**
     * Registers the callback (again, replacing an earlier request) and, when the device knows its
     * location, delivers it at once as the first fix. A null looper means the caller's.
     */
    @Implementation
    public Task<Void> requestLocationUpdates(
            LocationRequest request, LocationCallback callback, Looper looper) {
        checkLocationPermission();
        Looper target = looper != null ? looper : Looper.myLooper();
        Location location;
        synchronized (lock) {
            loopers.put(callback, target);
            requests.put(callback, request);
            location = deviceLocation;
        }
        if (location != null) {
            deliver(callback, target, location);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (lock) {
            loopers.remove(callback);
            requests.remove(callback);
        }
        return Tasks.forResult(null);
    }

    /**
     * Host control: sets the device's last location and delivers it to every registered callback
     * on its Looper. Null forgets the location and delivers nothing.
     */
    public static void setLocation(Location location) {
        Map<LocationCallback, Looper> targets;
        synchronized (lock) {
            deviceLocation = location == null ? null : new Location(location);
            targets = new LinkedHashMap<>(loopers);
        }
        if (location == null) {
            return;
        }
        for (Map.Entry<LocationCallback, Looper> entry : targets.entrySet()) {
            deliver(entry.getKey(), entry.getValue(), location);
        }
    }

    /** Host control: the registered callbacks, in registration order. */
    public static List<LocationCallback> getLocationCallbacks() {
        synchronized (lock) {
            return new ArrayList<>(loopers.keySet());
        }
    }

    /** Host control: the request a callback was registered with, or null. */
    public static LocationRequest getLocationRequest(LocationCallback callback) {
        synchronized (lock) {
            return requests.get(callback);
        }
    }

    /** Host control: forgets the device location and every registration. */
    public static void reset() {
        synchronized (lock) {
            deviceLocation = null;
            loopers.clear();
            requests.clear();
        }
    }

    private static void deliver(LocationCallback callback, Looper looper, Location location) {
        LocationResult result = LocationResult.create(
                Collections.singletonList(new Location(location)));
        new Handler(looper).post(() -> {
            // A callback removed after the post gets nothing.
            synchronized (lock) {
                if (!loopers.containsKey(callback)) {
                    return;
                }
            }
            callback.onLocationResult(result);
        });
    }

    private static void checkLocationPermission() {
        Application application = RuntimeEnvironment.getApplication();
        if (application.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                && application.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("The client holds no location permission.");
        }
    }

    /**
     * LocationAvailability has no public constructor; its package-private one takes the status
     * first (below 1000 means available), then two provider statuses, a time and per-provider
     * details.
     */
    private static LocationAvailability locationAvailability(boolean available) {
        try {
            for (Constructor<?> constructor : LocationAvailability.class.getDeclaredConstructors()) {
                if (constructor.getParameterCount() == 5) {
                    constructor.setAccessible(true);
                    return (LocationAvailability) constructor.newInstance(
                            available ? 0 : 1000, 1, 1, 0L, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No LocationAvailability constructor");
    }
}
