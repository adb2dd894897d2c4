/*
 * Stand-in for Leaning or Not's LeanPose (the mod is not served by any registry here): the upper
 * body's roll and sideways shift for a lean angle in degrees.
 */
package com.brarira.leaningornot.hitbox;

public final class LeanPose {
    private LeanPose() {
    }

    public static float upperBodyRoll(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /** The top of the 12-pixel torso moves sideways by 12 * sin. */
    public static float upperBodyShiftRight(float degrees) {
        return 12f * (float) Math.sin(Math.toRadians(degrees));
    }
}
