/*
 * Stand-in for TaCZ's AnimationStateMachine (TaCZ is not served by any registry here): steps a
 * model's animation over an optional context once it is initialized.
 */
package com.tacz.guns.api.client.animation.statemachine;

import java.util.function.Consumer;

public class AnimationStateMachine<T> {
    protected T context;
    protected boolean initialized;

    public boolean isInitialized() {
        return initialized;
    }

    public void processContextIfExist(Consumer<T> action) {
        if (context != null) {
            action.accept(context);
        }
    }

    public void update() {
    }

    public void visualUpdate() {
    }
}
