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
 * and stopAll. An instance created while the activity is started or resumed is brought up to that
 * state once it is fully constructed.
 */
public class ContextService {

  private static final HandlerThread serviceThread = new HandlerThread("ContextService");
  private static final Handler serviceHandler;
  private static final List<WeakReference<ContextService>> instances = new ArrayList<>();
  private static final int STOPPED = 0;
  private static final int STARTED = 1;
  private static final int RESUMED = 2;
  /** The lifecycle state the relay last passed on; read and written on the main thread. */
  private static int relayedState = STOPPED;

  static {
    serviceThread.start();
    serviceHandler = new Handler(serviceThread.getLooper());
  }

  protected final Object callbackLock = new Object();
  protected final long nativeClassPointer;
  private int state = STOPPED;

  public ContextService(Context context) {
    this(context, 0L);
  }

  public ContextService(Context context, long nativeClassPointer) {
    this.nativeClassPointer = nativeClassPointer;
    synchronized (instances) {
      instances.add(new WeakReference<>(this));
    }
    // Posted, so that it runs after the subclass's constructor has set its fields.
    new Handler(Looper.getMainLooper()).post(() -> moveTo(relayedState));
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
    moveAll(STARTED);
  }

  public static void resumeAll() {
    moveAll(RESUMED);
  }

  public static void pauseAll() {
    moveAll(STARTED);
  }

  public static void stopAll() {
    moveAll(STOPPED);
  }

  private static void moveAll(int target) {
    relayedState = target;
    for (ContextService service : liveInstances()) {
      service.moveTo(target);
    }
  }

  /** Passes on the hooks between this instance's state and the target, in lifecycle order. */
  private void moveTo(int target) {
    if (state == STOPPED && target != STOPPED) {
      state = STARTED;
      onStart();
    }
    if (state == STARTED && target == RESUMED) {
      state = RESUMED;
      onResume();
    }
    if (state == RESUMED && target != RESUMED) {
      state = STARTED;
      onPause();
    }
    if (state == STARTED && target == STOPPED) {
      state = STOPPED;
      onStop();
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
