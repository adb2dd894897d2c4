/*
 * Stand-in for PlayerAnimator's Pair (PlayerAnimator is not served by any registry here).
 */
package dev.kosmx.playerAnim.core.util;

public record Pair<L, R>(L left, R right) {
}
