/*
 * Stand-in for PlayerAnimator's AnimationProcessor (PlayerAnimator is not served by any registry
 * here): the running animation of one player, here a body rotation the host plays or stops.
 */
package dev.kosmx.playerAnim.core.impl;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class AnimationProcessor {
    private Vec3f bodyRotation;

    /** Plays an animation that turns the body by this rotation, in radians. */
    public void play(Vec3f bodyRotation) {
        this.bodyRotation = bodyRotation;
    }

    public void stop() {
        bodyRotation = null;
    }

    public boolean isActive() {
        return bodyRotation != null;
    }

    /** The part's transform of this type: the animation's value added to the given one. */
    public Vec3f get3DTransform(String modelName, TransformType type, Vec3f value0) {
        if (!isActive() || type != TransformType.ROTATION || !"body".equals(modelName)) {
            return value0;
        }
        return new Vec3f(value0.getX() + bodyRotation.getX(), value0.getY() + bodyRotation.getY(),
                value0.getZ() + bodyRotation.getZ());
    }
}
