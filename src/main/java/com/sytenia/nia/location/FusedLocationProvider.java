/*
 * Delivers high-accuracy fused location fixes and status changes to a single provider listener.
 * resumeProvider registers fusedListener with the client using locationRequest and reports
 * INITIALIZED, or PERMISSION_DENIED on a SecurityException. Each fix then reports RUNNING and is
 * forwarded to the listener. pauseProvider unregisters and reports STOPPED. configureProvider
 * edits locationRequest, which is handed to the client only by the next resumeProvider call.
 */
package com.sytenia.nia.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.sytenia.nia.contextservice.ContextService;
import com.sytenia.nia.contextservice.ServiceStatus;
import com.sytenia.nia.log.NLog;

public class FusedLocationProvider extends AbstractNianticLocationProvider {

  private static final String TAG = "FusedLocationProvider";
  private static final String PROVIDER_NAME = "fused";
  /**
   * Defaults used by the constructor to build the first request: one second between fixes and no
   * minimum movement, until configureProvider replaces them.
   */
  private int minUpdateIntervalMs = 1000;
  private float minUpdateDistanceM = 0.0f;
  private AppState appState = AppState.STOP;
  private TrackingState trackingState = TrackingState.STOPPED;
  private LocationRequest locationRequest = new LocationRequest();
  private FusedLocationProviderClient fusedLocationProviderClient;
  private NianticLocationProvider.ProviderListener providerListener = null;
  /**
   * Runs on the service looper passed in resumeProvider; the first fix after a resume moves the
   * status from INITIALIZED to RUNNING, and each later fix reports RUNNING again.
   */
  private final LocationCallback fusedListener =
      new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
          updateStatus(ServiceStatus.RUNNING);
          // Only the newest fix in the batch is forwarded; earlier locations in the same result
          // are dropped.
          Location location = locationResult.getLastLocation();
          if (NLog.isDebugBuild()) {
            ContextService.assertOnServiceThread();
            NLog.v(TAG, "Got updated Fused location:" + location);
          }
          // The field is read once so the null check and the call use the same listener even if
          // setListener runs in between.
          NianticLocationProvider.ProviderListener listener = providerListener;
          if (listener != null) {
            listener.onProviderLocation(location);
          }
        }
      };

  private enum AppState {
    START,
    STOP,
    PAUSE,
    RESUME,
  }

  private enum TrackingState {
    STARTED,
    STOPPED,
  }

  public FusedLocationProvider(Context context) {
    super(context);

    locationRequest.setInterval(getMinUpdateIntervalMs());
    locationRequest.setFastestInterval(getMinUpdateIntervalMs());
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    locationRequest.setSmallestDisplacement(getMinUpdateDistanceM());

    fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
  }

  /**
   * Removes the fused location updates and marks the provider as stopped.
   */
  @Override
  void pauseProvider() {
    if (NLog.isDebugBuild()) {
      NLog.v(TAG, "Pausing Fused provider");
    }
    // The finally block reports STOPPED and resets the tracking state even when removing the
    // updates throws.
    try {
      fusedLocationProviderClient.removeLocationUpdates(fusedListener);
    } finally {
      updateStatus(ServiceStatus.STOPPED);
      trackingState = TrackingState.STOPPED;
    }
  }

  /**
   * Requests fused location updates on the service looper.
   */
  @Override
  void resumeProvider() {
    if (NLog.isDebugBuild()) {
      NLog.v(TAG, "Resuming Fused provider");
    }
    try {
      // A missing location permission raises SecurityException, which is reported as
      // PERMISSION_DENIED instead of propagating; INITIALIZED is sent only after registration
      // returns.
      fusedLocationProviderClient.requestLocationUpdates(
          locationRequest, fusedListener, ContextService.getServiceLooper());
      this.updateStatus(ServiceStatus.INITIALIZED);
    } catch (SecurityException se) {
      this.updateStatus(ServiceStatus.PERMISSION_DENIED);
    }
  }

  @Override
  int getMinUpdateIntervalMs() {
    return minUpdateIntervalMs;
  }

  @Override
  float getMinUpdateDistanceM() {
    return minUpdateDistanceM;
  }

  @Override
  void configureProvider(
      float minUpdateDistanceM, int minGpsIntervalMs, int minNetworkIntervalMs) {
    // The GPS interval becomes both the normal and the fastest interval, so 2000 ms asks for a fix
    // about every two seconds and accepts none sooner.
    this.minUpdateIntervalMs = minGpsIntervalMs;
    this.minUpdateDistanceM = minUpdateDistanceM;
    locationRequest.setInterval(minGpsIntervalMs);
    locationRequest.setFastestInterval(minUpdateIntervalMs);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    locationRequest.setSmallestDisplacement(this.minUpdateDistanceM);
  }

  @Override
  public void setListener(NianticLocationProvider.ProviderListener listener) {
    providerListener = listener;
  }

  /**
   * Statuses go to the same listener as fixes; with no listener set they are dropped, not queued.
   */
  private void updateStatus(ServiceStatus status) {
    NianticLocationProvider.ProviderListener listener = providerListener;
    if (listener != null) {
      listener.onProviderStatus(status);
    }
  }

  @Override
  public String getProviderName() {
    return PROVIDER_NAME;
  }
}
