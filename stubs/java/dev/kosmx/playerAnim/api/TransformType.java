/*
 * Stand-in for PlayerAnimator's TransformType (PlayerAnimator is not served by any registry here).
 */
package dev.kosmx.playerAnim.api;

public enum TransformType {
    ROTATION
}
