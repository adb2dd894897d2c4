/*
 * Keeps a static stack of saved body yaws. begin() pushes the player's body rotation and snaps it
 * to the head rotation, end() pops it back, and reset() restores whatever is still pending. Calls
 * must nest, with each begin() matched by end() for the same player, because end() only inspects
 * the top of the stack.
 */
package com.brarira.taczfirsttothird.client.anim;

import com.brarira.taczfirsttothird.client.pose.HeldItem;
import com.brarira.taczfirsttothird.config.FirstToThirdConfig;

import java.util.ArrayDeque;

import net.minecraft.world.entity.player.Player;

/**
 * Temporarily turns a player's body to the head's direction while holding a recognised item,
 * saving the original rotation so it can be restored afterwards.
 */
public final class BodyTurn {
    private record Saved(Player player, float rot, float rotO) {
    }

    private static final ArrayDeque<Saved> SAVED = new ArrayDeque<>();

    private BodyTurn() {
    }

    public static void begin(Player player) {
        if (player == null || !FirstToThirdConfig.turnBody() || player.isPassenger() || player.isSleeping()) {
            return;
        }
        // Only when the main hand holds an item HeldItem recognises.
        if (HeldItem.id(player.getMainHandItem()) == null) {
            return;
        }
        // Both the current and the previous-tick body yaw are saved and overwritten, so
        // interpolation between them also follows the head.
        SAVED.push(new Saved(player, player.yBodyRot, player.yBodyRotO));
        player.yBodyRot = player.yHeadRot;
        player.yBodyRotO = player.yHeadRotO;
    }

    public static void end(Player player) {
        // Restore every rotation saved for this player on top of the stack.
        while (!SAVED.isEmpty() && SAVED.peek().player() == player) {
            Saved saved = SAVED.pop();
            saved.player().yBodyRot = saved.rot();
            saved.player().yBodyRotO = saved.rotO();
        }
    }

    public static void reset() {
        // Restore all saved rotations rather than just dropping them.
        while (!SAVED.isEmpty()) {
            Saved saved = SAVED.pop();
            saved.player().yBodyRot = saved.rot();
            saved.player().yBodyRotO = saved.rotO();
        }
    }
}
