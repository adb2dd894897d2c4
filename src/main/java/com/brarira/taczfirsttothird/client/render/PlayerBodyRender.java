/*
 * Tracks, as a stack, which players' bodies are being rendered, so a nested render does not lose
 * the outer one. The top entry is the current draw, and GunReplay.prune resets the stack.
 */
package com.brarira.taczfirsttothird.client.render;

import java.util.ArrayDeque;

import net.minecraft.world.entity.player.Player;

public final class PlayerBodyRender {

    private static final ArrayDeque<Player> DRAWING = new ArrayDeque<>();

    private PlayerBodyRender() {}

    /** Mark the player's render as begun. */
    public static void begin(Player player) {
        DRAWING.push(player);
    }

    /** Clear the draw's mark, popping any marks left above it. */
    public static void end(Player player) {
        // Marks above the player's are popped too; if the player was never pushed, the whole stack
        // is emptied.
        while (!DRAWING.isEmpty()) {
            if (DRAWING.pop() == player) {
                return;
            }
        }
    }

    /** Whether {@code player}'s render is the one currently in progress. */
    public static boolean drawing(Player player) {
        // Only the top mark counts, so an outer player under a nested render reads false.
        return !DRAWING.isEmpty() && DRAWING.peek() == player;
    }

    /** Drop all marks. */
    public static void reset() {
        DRAWING.clear();
    }
}
