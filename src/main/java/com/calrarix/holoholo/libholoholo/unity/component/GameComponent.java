package com.calrarix.holoholo.libholoholo.unity.component;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;

/**
 * A part of the game built with UnityMainActivity and initialized in its onCreate, after super.
 */
public interface GameComponent {
    void initialize(Activity activity, LifecycleOwner lifecycleOwner);
}
