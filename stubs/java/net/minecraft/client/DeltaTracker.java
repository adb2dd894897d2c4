/*
 * Stand-in for Minecraft's DeltaTracker (the game is not served by any registry here): how far the
 * frame is between two ticks.
 */
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
