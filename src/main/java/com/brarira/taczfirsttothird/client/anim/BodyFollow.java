/*
 * Builds the extra transform that keeps the arms and held gun attached to an animated torso.
 * matrix() returns it as a Matrix4f, and applyGunBody() applies it directly to a PoseStack. Both
 * split on whether EMF animates the model. The vanilla branch uses a caller-supplied drop, such as
 * what crouchDrop or torsoDrop return, plus the torso roll about rollPivot. The EMF branch first
 * removes the EMF lean through TorsoMotion.without, then adds the torso's deltas from its rest
 * pose. Model-part offsets are in pixels and are divided by 16 to get blocks.
 */
package com.brarira.taczfirsttothird.client.anim;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczfirsttothird.compat.EmfCompat;
import com.brarira.taczfirsttothird.compat.LeanCompat;
import com.brarira.taczfirsttothird.config.FirstToThirdConfig;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Makes the posed arms and the held gun follow the torso's motion. Only the delta from the torso's
 * rest pose is applied. Vanilla-posed models get the drop offset and the torso roll; EMF-animated
 * models get the lean correction plus the torso's translation, rotation and scale, weighted by the
 * config strengths.
 */
public final class BodyFollow {
    private BodyFollow() {
    }

    /**
     * A null model gets the identity matrix. For EMF models the result starts as leanFrame. When
     * bodyStrength is positive, it then adds the torso translation scaled by strength/16, the
     * rotation delta scaled by strength, and a scale of 1 + (torsoScale - 1) * strength. For
     * example, strength 0.5 with yScale 1.2 gives 1.1.
     */
    public static Matrix4f matrix(PlayerModel<?> model, Vector3f drop, boolean fromTorso, Player player) {
        // A null model skips this branch and reaches the identity return below.
        if (model != null && !EmfCompat.isAnimatedByEmf(model)) {
            Matrix4f matrix = new Matrix4f().translation(drop);
            float roll = torsoRoll(model);
            if (roll != 0.0F) {
                Vector3f pivot = rollPivot(model, fromTorso);
                // Translating to the pivot, rolling, then translating back makes the roll turn
                // about the pivot instead of the origin. negate() changes the local vector, which
                // is not read afterwards.
                matrix.translate(pivot).rotateZ(roll).translate(pivot.negate());
            }
            return matrix;
        }
        if (model == null) {
            return new Matrix4f();
        }
        // EMF-animated model: un-lean, then follow the torso's motion from its rest pose.
        LeanCompat.Lean lean = lean(player);
        TorsoMotion torso = TorsoMotion.of(model.body).without(lean);
        Matrix4f matrix = leanFrame(torso, lean);
        float strength = FirstToThirdConfig.bodyStrength();
        if (strength <= 0.0F) {
            return matrix;
        }
        ModelPart body = model.body;
        Vector3f translation = torso.move(strength / 16.0F);
        Vector3f rotation = torso.turn(strength);
        Vector3f scale = new Vector3f(body.xScale, body.yScale, body.zScale)
                .sub(1.0F, 1.0F, 1.0F)
                .mul(strength)
                .add(1.0F, 1.0F, 1.0F);
        // If any component is NaN or infinite, the follow is dropped and only the lean correction
        // remains.
        if (finite(translation) && finite(rotation) && finite(scale)) {
            // Same rotation order as the model part transform: ZYX.
            matrix.translate(translation)
                    .rotateZYX(rotation.z, rotation.y, rotation.x)
                    .scale(scale);
        }
        return matrix;
    }

    /**
     * Pose-based follow for the held gun: vanilla-posed models get the drop offset and torso roll;
     * EMF-animated models get the lean correction, then torso bob and sway.
     */
    public static void applyGunBody(PoseStack stack, PlayerModel<?> model, Vector3f drop, boolean fromTorso, Player player) {
        if (model != null && !EmfCompat.isAnimatedByEmf(model)) {
            if (drop.lengthSquared() > 1e-10F) {
                stack.translate(drop.x, drop.y, drop.z);
            }
            float roll = torsoRoll(model);
            if (roll != 0.0F) {
                Vector3f pivot = rollPivot(model, fromTorso);
                stack.translate(pivot.x, pivot.y, pivot.z);
                stack.mulPose(new Quaternionf().rotationZ(roll));
                stack.translate(-pivot.x, -pivot.y, -pivot.z);
            }
            return;
        }
        if (model == null) {
            return;
        }
        LeanCompat.Lean lean = lean(player);
        TorsoMotion torso = TorsoMotion.of(model.body).without(lean);
        // The same correction as leanFrame, applied in place on the stack. Lean offsets are
        // pixels, hence the division by 16.
        if (lean != null) {
            float roll = Math.min(FirstToThirdConfig.gunTorsoRoll(), 1.0F);
            Vector3f pivot = torso.position();
            stack.translate(lean.x() * roll / 16.0F, lean.y() * roll / 16.0F, 0.0F);
            stack.translate(pivot.x, pivot.y, pivot.z);
            stack.mulPose(new Quaternionf().rotationZ(lean.roll() * roll));
            stack.translate(-pivot.x, -pivot.y, -pivot.z);
        }
        float bob = FirstToThirdConfig.gunBob();
        float sway = FirstToThirdConfig.gunSway();
        // With both bob and sway off, only the lean correction is applied.
        if (bob <= 0.0F && sway <= 0.0F) {
            return;
        }
        if (bob > 0.0F) {
            Vector3f delta = torso.move(bob / 16.0F);
            if (finite(delta)) {
                stack.translate(delta.x, delta.y, delta.z);
            }
        }
        if (sway > 0.0F) {
            Vector3f delta = torso.turn(sway);
            if (finite(delta)) {
                // Rotate the gun as a rigid body about the torso's rest pivot.
                Vector3f pivot = new Vector3f(torso.rest().x, torso.rest().y, torso.rest().z).div(16.0F);
                stack.translate(pivot.x, pivot.y, pivot.z);
                stack.mulPose(new Quaternionf().rotationZYX(delta.z, delta.y, delta.x));
                stack.translate(-pivot.x, -pivot.y, -pivot.z);
            }
        }
    }

    /** The average pivot shift of both arms from their rest pose, in blocks. */
    public static Vector3f crouchDrop(PlayerModel<?> model) {
        if (model == null) {
            return new Vector3f();
        }
        // Dividing the sum by 32 both averages the two arms (/2) and converts pixels to blocks
        // (/16). For example, both arms down 2 pixels gives 4/32 = 0.125 blocks.
        Vector3f drop = pivotShift(model.leftArm).add(pivotShift(model.rightArm)).div(32.0F);
        float lengthSquared = drop.lengthSquared();
        // Shifts whose squared length is 1 or more, or that are non-finite, count as no drop.
        return Float.isFinite(lengthSquared) && lengthSquared < 1.0F ? drop : new Vector3f();
    }

    /** The torso's pivot shift from its rest pose, in blocks. */
    public static Vector3f torsoDrop(PlayerModel<?> model) {
        if (model == null) {
            return new Vector3f();
        }
        Vector3f drop = pivotShift(model.body).div(16.0F);
        float lengthSquared = drop.lengthSquared();
        return Float.isFinite(lengthSquared) && lengthSquared < 1.0F ? drop : new Vector3f();
    }

    /**
     * The torso's roll away from its rest pose (radians), scaled by {@code gunTorsoRoll} capped at 1.
     * Zero when {@code gunTorsoRoll} is off or the roll is negligible.
     */
    private static float torsoRoll(PlayerModel<?> model) {
        float factor = FirstToThirdConfig.gunTorsoRoll();
        if (!(factor > 0.0F)) {
            return 0.0F;
        }
        float raw = model.body.zRot - model.body.getInitialPose().zRot;
        // IEEEremainder wraps the difference into roughly [-π, π], so a full 2π turn reads as zero
        // roll.
        raw = (float) Math.IEEEremainder(raw, Math.PI * 2.0);
        // Rolls under 1e-4 radians count as none, which lets callers skip the pivot transforms
        // entirely.
        return Float.isFinite(raw) && Math.abs(raw) > 1.0e-4F ? raw * Math.min(factor, 1.0F) : 0.0F;
    }

    /** Roll pivot in blocks: the torso's rest pivot, or the midpoint of both arms' rest pivots. */
    private static Vector3f rollPivot(PlayerModel<?> model, boolean fromTorso) {
        if (fromTorso) {
            PartPose rest = model.body.getInitialPose();
            return new Vector3f(rest.x, rest.y, rest.z).div(16.0F);
        }
        PartPose leftRest = model.leftArm.getInitialPose();
        PartPose rightRest = model.rightArm.getInitialPose();
        // Dividing the sum by 32 averages the two pivots and converts pixels to blocks.
        return new Vector3f(leftRest.x + rightRest.x, leftRest.y + rightRest.y, leftRest.z + rightRest.z)
                .div(32.0F);
    }

    /** The EMF lean to cancel, or null when {@code gunTorsoRoll} is off. */
    private static LeanCompat.Lean lean(Player player) {
        // Because the lean is only looked up when gunTorsoRoll is positive, a zero factor disables
        // both lean cancellation and the vanilla torso roll.
        return FirstToThirdConfig.gunTorsoRoll() > 0.0F ? LeanCompat.emfLean(player) : null;
    }

    /** The lean correction as one matrix: lean offset, then the lean roll about the un-leaned torso pivot. */
    private static Matrix4f leanFrame(TorsoMotion torso, LeanCompat.Lean lean) {
        if (lean == null) {
            return new Matrix4f();
        }
        float factor = Math.min(FirstToThirdConfig.gunTorsoRoll(), 1.0F);
        Vector3f pivot = torso.position();
        return new Matrix4f()
                .translation(lean.x() * factor / 16.0F, lean.y() * factor / 16.0F, 0.0F)
                .translate(pivot)
                .rotateZ(lean.roll() * factor)
                .translate(-pivot.x, -pivot.y, -pivot.z);
    }

    private static Vector3f pivotShift(ModelPart part) {
        PartPose rest = part.getInitialPose();
        return new Vector3f(part.x - rest.x, part.y - rest.y, part.z - rest.z);
    }

    private static boolean finite(Vector3f vector) {
        return Float.isFinite(vector.x) && Float.isFinite(vector.y) && Float.isFinite(vector.z);
    }

    /** The torso's current pose against its rest pose. */
    private record TorsoMotion(PartPose now, PartPose rest) {
        /**
         * storePose snapshots the current offsets and rotations. getInitialPose is the rest pose
         * that every delta is measured against.
         */
        static TorsoMotion of(ModelPart torso) {
            return new TorsoMotion(torso.storePose(), torso.getInitialPose());
        }

        TorsoMotion without(LeanCompat.Lean lean) {
            if (lean == null) {
                return this;
            }
            // Subtracts the lean's x and y from the offset and its roll from zRot. z, xRot, yRot
            // and the rest pose are kept as they are.
            return new TorsoMotion(PartPose.offsetAndRotation(now.x - lean.x(), now.y - lean.y(), now.z,
                    now.xRot, now.yRot, now.zRot - lean.roll()),
                    rest);
        }

        Vector3f position() {
            return new Vector3f(now.x, now.y, now.z).div(16.0F);
        }

        /**
         * Offset delta from rest in pixels, times factor. Callers pass a value divided by 16 to
         * get blocks.
         */
        Vector3f move(float factor) {
            return new Vector3f(now.x - rest.x, now.y - rest.y, now.z - rest.z).mul(factor);
        }

        /**
         * Rotation delta from rest in radians, times factor.
         */
        Vector3f turn(float factor) {
            return new Vector3f(now.xRot - rest.xRot, now.yRot - rest.yRot, now.zRot - rest.zRot).mul(factor);
        }
    }
}
