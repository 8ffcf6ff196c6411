package com.sytenia.nia.location;

import android.content.Context;

import com.sytenia.nia.contextservice.ContextService;

/**
 * A location provider driven by the service lifecycle: resume starts its updates and pause stops
 * them.
 */
public abstract class AbstractNianticLocationProvider extends ContextService
    implements NianticLocationProvider {

  public AbstractNianticLocationProvider(Context context) {
    super(context);
  }

  abstract void pauseProvider();

  abstract void resumeProvider();

  abstract int getMinUpdateIntervalMs();

  abstract float getMinUpdateDistanceM();

  abstract void configureProvider(
      float minUpdateDistanceM, int minGpsIntervalMs, int minNetworkIntervalMs);

  @Override
  protected void onResume() {
    resumeProvider();
  }

  @Override
  protected void onPause() {
    pauseProvider();
  }
}
