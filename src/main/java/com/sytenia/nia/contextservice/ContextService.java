package com.sytenia.nia.contextservice;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the services that work beside the game. All of them share one service thread, started
 * once, and every live instance receives the lifecycle hooks through startAll, resumeAll, pauseAll
 * and stopAll.
 */
public class ContextService {

  private static final HandlerThread serviceThread = new HandlerThread("ContextService");
  private static final Handler serviceHandler;
  private static final List<WeakReference<ContextService>> instances = new ArrayList<>();

  static {
    serviceThread.start();
    serviceHandler = new Handler(serviceThread.getLooper());
  }

  protected final Object callbackLock = new Object();
  protected final long nativeClassPointer;

  public ContextService(Context context) {
    this(context, 0L);
  }

  public ContextService(Context context, long nativeClassPointer) {
    this.nativeClassPointer = nativeClassPointer;
    synchronized (instances) {
      instances.add(new WeakReference<>(this));
    }
  }

  protected void runOnServiceHandler(Runnable runnable) {
    serviceHandler.post(runnable);
  }

  public static Looper getServiceLooper() {
    return serviceThread.getLooper();
  }

  /**
   * Throws IllegalStateException when called from any thread other than the service thread.
   */
  public static void assertOnServiceThread() {
    if (Looper.myLooper() != getServiceLooper()) {
      throw new IllegalStateException(
          "Not on the service thread: " + Thread.currentThread().getName());
    }
  }

  protected void onStart() {}

  protected void onStop() {}

  protected void onPause() {}

  protected void onResume() {}

  public static void startAll() {
    for (ContextService service : liveInstances()) {
      service.onStart();
    }
  }

  public static void resumeAll() {
    for (ContextService service : liveInstances()) {
      service.onResume();
    }
  }

  public static void pauseAll() {
    for (ContextService service : liveInstances()) {
      service.onPause();
    }
  }

  public static void stopAll() {
    for (ContextService service : liveInstances()) {
      service.onStop();
    }
  }

  /**
   * Returns the instances still alive, in creation order, and drops the collected ones. The hooks
   * run outside the lock, so a hook may create another service.
   */
  private static List<ContextService> liveInstances() {
    List<ContextService> live = new ArrayList<>();
    synchronized (instances) {
      Iterator<WeakReference<ContextService>> iterator = instances.iterator();
      while (iterator.hasNext()) {
        ContextService service = iterator.next().get();
        if (service == null) {
          iterator.remove();
        } else {
          live.add(service);
        }
      }
    }
    return live;
  }
}
