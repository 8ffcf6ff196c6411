package com.sytenia.nia.location;

import android.location.Location;

import com.sytenia.nia.contextservice.ServiceStatus;

/**
 * A source of location fixes that reports each fix and status change to one listener.
 */
public interface NianticLocationProvider {

  interface ProviderListener {
    void onProviderLocation(Location location);

    void onProviderStatus(ServiceStatus status);
  }

  void setListener(ProviderListener listener);

  String getProviderName();
}
