/*
 * Stand-in for Leaning or Not's ClientLeaningData (the mod is not served by any registry here):
 * each player's lean angle in degrees, as the host sets it, and how far the upper body drops.
 */
package com.brarira.leaningornot.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;

public final class ClientLeaningData {
    private static final Map<AbstractClientPlayer, Float> ANGLES = new HashMap<>();

    private ClientLeaningData() {
    }

    public static void lean(AbstractClientPlayer player, float degrees) {
        ANGLES.put(player, degrees);
    }

    public static float getRenderLeanAngle(AbstractClientPlayer player) {
        return ANGLES.getOrDefault(player, 0f);
    }

    /** The 12-pixel torso tilted by the angle sinks by 12 * (1 - cos). */
    public static float getUpperBodyDropPixels(AbstractClientPlayer player, float degrees) {
        return 12f * (1f - (float) Math.cos(Math.toRadians(degrees)));
    }
}
