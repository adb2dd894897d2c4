/*
 * Stand-in for PlayerAnimator's Vec3f (PlayerAnimator is not served by any registry here).
 */
package dev.kosmx.playerAnim.core.util;

public record Vec3f(float getX, float getY, float getZ) {
    public static final Vec3f ZERO = new Vec3f(0f, 0f, 0f);
}
