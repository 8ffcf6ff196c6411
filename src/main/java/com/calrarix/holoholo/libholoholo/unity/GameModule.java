/*
 * Supplies the components UnityMainActivity initializes; the list holds one
 * ContextServiceLifecycleComponent.
 */
package com.calrarix.holoholo.libholoholo.unity;

import com.calrarix.holoholo.libholoholo.unity.component.ContextServiceLifecycleComponent;
import com.calrarix.holoholo.libholoholo.unity.component.GameComponent;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds the game's components for UnityMainActivity.
 */
public class GameModule {

    static Collection<GameComponent> create() {
        // A new mutable list is built on each call.
        Collection<GameComponent> components = new ArrayList<>();
        components.add(new ContextServiceLifecycleComponent());
        return components;
    }
}
