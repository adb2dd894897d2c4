/*
 * Stand-in for TaCZ's LuaAnimationStateMachine (TaCZ is not served by any registry here): the
 * state machine a gun pack's script drives.
 */
package com.tacz.guns.api.client.animation.statemachine;

import java.util.function.Consumer;

public class LuaAnimationStateMachine<T> extends AnimationStateMachine<T> {
    public LuaAnimationStateMachine(T context, Consumer<T> script) {
        super(context, script);
    }
}
