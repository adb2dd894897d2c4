/*
 * Stand-in for Minecraft's Mth (the game is not served by any registry here): the math helpers the
 * mod calls.
 */
package net.minecraft.util;

public final class Mth {
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180);

    private Mth() {
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** Wraps degrees into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) {
            wrapped -= 360f;
        }
        if (wrapped < -180f) {
            wrapped += 360f;
        }
        return wrapped;
    }

    /** Lerps between two angles in degrees along the shorter way round. */
    public static float rotLerp(float delta, float from, float to) {
        return from + delta * wrapDegrees(to - from);
    }
}
