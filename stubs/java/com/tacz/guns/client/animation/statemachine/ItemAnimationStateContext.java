/*
 * Stand-in for TaCZ's ItemAnimationStateContext (TaCZ is not served by any registry here): what a
 * held item's animation script reads each frame.
 */
package com.tacz.guns.client.animation.statemachine;

public class ItemAnimationStateContext {
    protected float partialTicks;

    public void setPartialTicks(float partialTicks) {
        this.partialTicks = partialTicks;
    }
}
