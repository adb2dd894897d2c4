/*
 * Stand-in for PlayerAnimator's IAnimatedPlayer (PlayerAnimator is not served by any registry
 * here): a player that carries an animation.
 */
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.core.impl.AnimationProcessor;

public interface IAnimatedPlayer {
    AnimationProcessor playerAnimator_getAnimation();
}
