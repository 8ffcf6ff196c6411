/*
 * Bridges the activity's lifecycle to the static ContextService calls: initialize registers this
 * observer, and each annotated method forwards one event.
 */
package com.calrarix.holoholo.libholoholo.unity.component;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;

import com.sytenia.nia.contextservice.ContextService;

/**
 * Relays the activity's start, resume, pause and stop to every live ContextService.
 */
public class ContextServiceLifecycleComponent implements GameComponent, LifecycleObserver {

    @Override
    public void initialize(Activity activity, LifecycleOwner lifecycleOwner) {
        // A lifecycle registry replays the events an observer missed, so an observer added late
        // still gets start and resume.
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        ContextService.startAll();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        ContextService.resumeAll();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        ContextService.pauseAll();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        ContextService.stopAll();
    }
}
