/*
 * Returns null when no correction applies, otherwise a matrix built from the swim amount and the
 * caller's body matrix. The matrix rotates about the body matrix's translation, around the body's
 * -X axis, by an angle that undoes the swim or prone pitch, and can then lift the result. The
 * debug timestamp is static state shared by all calls.
 */
package com.brarira.taczfirsttothird.client.anim;

import com.brarira.taczfirsttothird.config.FirstToThirdConfig;

import net.minecraft.world.entity.player.Player;

import org.joml.AxisAngle4f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Matrix form of the prone/swim pitch cancellation, for render paths that post-multiply their
 * arm matrices.
 */
public final class ProneCorrection {
    private static long debugAt;

    private ProneCorrection() {
    }

    public static Matrix4f correction(Player player, float partialTick, Matrix4f body) {
        if (player == null || body == null || !FirstToThirdConfig.proneFix() || player.isFallFlying()) {
            return null;
        }
        float strength = FirstToThirdConfig.proneStrength();
        float swim = player.getSwimAmount(partialTick);
        // A zero strength, non-finite swim, or swim of 0.02 or less skips the correction.
        if (strength == 0.0F || !Float.isFinite(swim) || swim <= 0.02F) {
            return null;
        }
        float lean = Math.min(1.0F, swim);
        // In water the body follows the view pitch; otherwise it lies flat.
        float target = player.isInWater() ? -90.0F - player.getXRot() : -90.0F;
        // On land with swim 1 and strength 1, target -90 gives toRadians(90) ≈ 1.571 rad. In water
        // at pitch 30, target is -120, giving about 2.094 rad.
        float angle = (float) Math.toRadians(-lean * target) * strength;
        // Angles under 0.015 radians, about 0.86 degrees, return null.
        if (!Float.isFinite(angle) || Math.abs(angle) < 0.015F) {
            return null;
        }
        // The body's -X direction becomes the rotation axis. A degenerate body matrix gives a
        // zero-length axis, which returns null below.
        Vector3f axis = body.transformDirection(new Vector3f(-1.0F, 0.0F, 0.0F));
        float lengthSquared = axis.lengthSquared();
        if (!Float.isFinite(lengthSquared) || lengthSquared < 1e-10F) {
            return null;
        }
        axis.normalize();
        // Rotate about the body matrix's origin.
        Vector3f eye = body.getTranslation(new Vector3f());
        Matrix4f out = new Matrix4f().translate(eye).rotate(new AxisAngle4f(angle, axis)).translate(new Vector3f(eye).negate());
        // Optionally shift the result along the corrected body's down direction.
        float lift = FirstToThirdConfig.proneLift();
        if (lift != 0.0F) {
            Vector3f up = body.transformDirection(new Vector3f(0.0F, -1.0F, 0.0F));
            // normalize(lift) sets the length to lift, so a negative lift shifts the other way.
            // The result is then prepended as a translation.
            up = out.transformDirection(up).normalize(lift);
            if (Float.isFinite(up.x) && Float.isFinite(up.y) && Float.isFinite(up.z)) {
                out = new Matrix4f().translation(up).mul(out);
            }
        }
        if (FirstToThirdConfig.proneDebug()) {
            long now = System.nanoTime();
            if (now - debugAt > 1_000_000_000L) {
                debugAt = now;
                System.out.println("[TaCZ ThirdPerson][prone] lean=" + lean + " pitch=" + player.getXRot()
                        + " target=" + target + " angleDeg=" + Math.toDegrees(angle) + " eye=" + eye
                        + " axis=" + axis + " lift=" + lift);
            }
        }
        return out;
    }
}
