/*
 * Stand-in for TaCZ's AnimationStateMachine (TaCZ is not served by any registry here): steps a
 * model's animation over its context once it is initialized. The animation is a script run on
 * each visual update; inputs such as "draw" are queued for the script and counted.
 */
package com.tacz.guns.api.client.animation.statemachine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class AnimationStateMachine<T> {
    protected T context;
    protected boolean initialized;
    private final Consumer<T> script;
    private final List<String> inputs = new ArrayList<>();
    private int updates;

    public AnimationStateMachine(T context, Consumer<T> script) {
        this.context = context;
        this.script = script;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize() {
        initialized = true;
    }

    public void trigger(String input) {
        inputs.add(input);
    }

    /** Every input triggered so far, in order. */
    public List<String> getInputs() {
        return inputs;
    }

    public int getUpdates() {
        return updates;
    }

    public void processContextIfExist(Consumer<T> action) {
        if (context != null) {
            action.accept(context);
        }
    }

    public void update() {
        updates++;
    }

    /** Runs the animation script, which poses the model's bones for this frame. */
    public void visualUpdate() {
        if (initialized) {
            script.accept(context);
        }
    }
}
