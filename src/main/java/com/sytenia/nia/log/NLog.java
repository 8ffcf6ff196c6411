/*
 * Static helpers: v forwards verbose messages to android.util.Log, and isDebugBuild reports the
 * BuildConfig DEBUG flag.
 */
package com.sytenia.nia.log;

import android.util.Log;

import com.sytenia.pokemongo.ares.BuildConfig;

/**
 * Logging for the nia services.
 */
public final class NLog {

  private NLog() {}

  public static boolean isDebugBuild() {
    return BuildConfig.DEBUG;
  }

  public static void v(String tag, String message) {
    Log.v(tag, message);
  }
}
