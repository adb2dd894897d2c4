/*
 * Turns a shoulder point and a grip point into a ModelPart pose. The pivot is placed a short way
 * down the shoulder-to-grip line and scaled by 16 into the part's units. The rotation points the
 * part's local +Y along that line and can add a roll about it that matches the twist of one
 * reference direction to another. The final rotation is split into the X, Y and Z angles that
 * ModelPart stores. lay is the entry point, and it calls rotation and twist on its own data.
 */
package com.brarira.taczfirsttothird.client.hands;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Poses an arm part along the line from its top joint to the hand. */
public final class ArmFit {
    private static final float PIVOT_FROM_TOP = 0.125f;
    private static final float MAX_TWIST = Mth.HALF_PI;

    private ArmFit() {}

    /**
     * Lay an arm from the top joint to the hand. The part's pivot sits {@code PIVOT_FROM_TOP}
     * along the bone from the top. When both {@code rollAcross} and {@code modelGrip} are given,
     * the arm is rolled about its own axis by their difference in twist, limited to a quarter turn
     * and scaled by {@code cancel}. The sleeve, if any, copies the arm's pose.
     */
    public static void lay(
            ModelPart arm,
            ModelPart sleeve,
            Vector3f shoulder,
            Vector3f grip,
            Vector3f rollAcross,
            Vector3f modelGrip,
            float cancel
    ) {
        if (arm == null) return;
        Vector3f axis = new Vector3f(grip).sub(shoulder);
        float length = axis.length();
        // A zero-length or non-finite bone has no direction, so the part keeps its old pose.
        if (length <= 1.0e-6f || !Float.isFinite(length)) return;
        axis.div(length);
        // pivot = (shoulder + 0.125·axis)·16; e.g. shoulder (0,0,0) and grip (0,-1,0) give
        // (0,-2,0).
        Vector3f pivot = new Vector3f(shoulder)
                .fma(PIVOT_FROM_TOP, axis)
                .mul(16f);

        Quaternionf roll = rotation(axis);
        float twist = 0f;
        if (rollAcross != null && modelGrip != null && cancel > 0f) {
            float posed = twist(roll, axis, rollAcross);
            float stock = twist(roll, axis, modelGrip);
            // IEEEremainder wraps the difference into [-π, π], so e.g. 5 rad becomes about -1.28
            // rad before the quarter-turn clamp; cancel above 1 counts as 1.
            float remainder = (float) Math.IEEEremainder(posed - stock, 2.0 * Math.PI);
            twist = Mth.clamp(remainder, -MAX_TWIST, MAX_TWIST) * Math.min(cancel, 1f);
        }
        if (twist != 0f && Float.isFinite(twist)) {
            // Premultiplying spins the already aimed part about the bone in world space, so its +Y
            // stays on the bone.
            roll = new Quaternionf().rotationAxis(twist, axis.x, axis.y, axis.z).mul(roll);
        }

        Matrix3f R = new Matrix3f().set(roll);
        // The angles come from a Z·Y·X split of R (m02 holds -sin yRot), the same order GunClear
        // uses to rebuild a part's rotation; the clamp keeps rounding from pushing asin out of
        // range.
        float yRot = (float) Math.asin(Mth.clamp(-R.m02, -1.0f, 1.0f));
        float xRot, zRot;
        if (Math.abs(R.m02) < 0.999999f) {
            xRot = (float) Math.atan2(R.m12, R.m22);
            zRot = (float) Math.atan2(R.m01, R.m00);
        } else {
            xRot = 0f;
            zRot = (float) Math.atan2(-R.m10, R.m11);
        }

        // Leave the part untouched if any value is not finite.
        if (!Float.isFinite(pivot.x) || !Float.isFinite(pivot.y) || !Float.isFinite(pivot.z)
                || !Float.isFinite(xRot) || !Float.isFinite(yRot) || !Float.isFinite(zRot)) return;

        arm.x = pivot.x;
        arm.y = pivot.y;
        arm.z = pivot.z;
        arm.xRot = xRot;
        arm.yRot = yRot;
        arm.zRot = zRot;

        // The sleeve follows the arm's pose but keeps its own scale.
        if (sleeve != null) {
            float sx = sleeve.xScale;
            float sy = sleeve.yScale;
            float sz = sleeve.zScale;
            sleeve.copyFrom(arm);
            sleeve.xScale = sx;
            sleeve.yScale = sy;
            sleeve.zScale = sz;
        }
    }

    /**
     * Signed angle about axis from the part's rotated +X to the share of wanted that is
     * perpendicular to the bone; it is 0 when wanted runs along the bone, and the negated test
     * also catches NaN.
     */
    private static float twist(Quaternionf roll, Vector3f axis, Vector3f wanted) {
        Vector3f across = new Vector3f(wanted).fma(-wanted.dot(axis), axis);
        if (!(across.lengthSquared() > 1.0e-6f)) return 0f;
        across.normalize();
        Vector3f plane = roll.transform(new Vector3f(1f, 0f, 0f));
        return (float) Math.atan2(new Vector3f(plane).cross(across).dot(axis), plane.dot(across));
    }

    /**
     * A local -90° X turn carries +Y to -Z, and rotationTo then takes -Z onto the bone, so the
     * part's +Y ends up along axis.
     */
    private static Quaternionf rotation(Vector3f axis) {
        return new Quaternionf()
                .rotationTo(new Vector3f(0f, 0f, -1f), axis)
                .rotateX(-Mth.HALF_PI);
    }
}
