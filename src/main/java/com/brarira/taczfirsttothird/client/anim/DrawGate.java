/*
 * Holds one shared record of an early draw. startedEarly() stores the gun's animation state
 * machine and a timestamp. skipHandlerDraw() then checks for the same machine, the three-second
 * window, a third-person camera and an initialized machine. Only the latest early start is kept,
 * and every skip check clears it whatever the answer.
 */
package com.brarira.taczfirsttothird.client.anim;

import com.brarira.taczfirsttothird.client.pose.HeldItem;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * Remembers a draw that was started early in third person, so the regular draw handler can skip
 * starting it a second time.
 */
public final class DrawGate {
    /** How long an early start stays valid. */
    private static final long WINDOW_NS = 3_000_000_000L;

    private static LuaAnimationStateMachine<?> earlyMachine;
    private static long earlyAt;

    private DrawGate() {
    }

    /** Records that the draw for this gun's animation state machine was started early. */
    public static void startedEarly(ItemStack gun) {
        LuaAnimationStateMachine<?> machine = machine(gun);
        if (machine != null && thirdPerson()) {
            earlyMachine = machine;
            earlyAt = System.nanoTime();
        }
    }

    /** True when the draw for this gun was already started early, recently, in third person. Consumes the record. */
    public static boolean skipHandlerDraw(ItemStack gun) {
        LuaAnimationStateMachine<?> machine = machine(gun);
        // Machines are compared by identity, so only the exact object HeldItem returned for the
        // earlier gun matches.
        boolean skip = machine != null
                && machine == earlyMachine
                && System.nanoTime() - earlyAt < WINDOW_NS
                && thirdPerson()
                && machine.isInitialized();
        // Cleared on every call, so an old record cannot suppress a later draw.
        earlyMachine = null;
        return skip;
    }

    private static boolean thirdPerson() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && !minecraft.options.getCameraType().isFirstPerson();
    }

    private static LuaAnimationStateMachine<?> machine(ItemStack gun) {
        return HeldItem.machine(gun);
    }
}
