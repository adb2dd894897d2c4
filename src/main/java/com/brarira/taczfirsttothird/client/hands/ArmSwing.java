/*
 * Builds three joints (arm top, elbow and grip) on one straight line that ends at the grip and is
 * aimed by the hand matrix's +Y axis. When the unswung top lands far from the shoulder, swing
 * first turns that aim toward the shoulder-to-grip line by a configured per-side share, capped by
 * a configured angle. The returned array is ordered top, elbow, grip, which is the order
 * ArmTether.apply reads.
 */
package com.brarira.taczfirsttothird.client.hands;

import com.brarira.taczfirsttothird.config.FirstToThirdConfig;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Builds arm joints along the hand's axis, swung toward the shoulder when the arm misses it. */
public final class ArmSwing {
    // Distance from the grip back to the elbow; ARM is the distance back to the arm's top.
    static final float SEGMENT = 0.375f;
    private static final float ARM = 0.75f;

    private static final float MISS_START = 0.06f;
    private static final float MISS_FULL = 0.46f;
    private static final float MAX_REACH = 2.25f;
    private static final float HARD_LIMIT_DEG = 55f;

    private ArmSwing() {}

    /** Returns the arm's top, elbow and grip, laid along the hand's axis after swinging it
     * toward the shoulder. */
    public static Vector3f[] solve(Matrix4f hand, Vector3f grip, Vector3f shoulder, boolean right) {
        Vector3f aim = hand.transformDirection(new Vector3f(0f, 1f, 0f));
        float aimLength = aim.length();
        if (finite(aim) && Float.isFinite(aimLength) && aimLength > 1.0e-6f) {
            aim.div(aimLength);
        } else {
            // A degenerate or non-finite hand matrix falls back to straight +Y.
            aim.set(0f, 1f, 0f);
        }

        float reach = FirstToThirdConfig.armSwing(right);
        float limit = FirstToThirdConfig.armSwingAngle(right);
        if (finite(grip) && finite(shoulder)
                && Float.isFinite(reach) && Float.isFinite(limit)
                && reach > 0f && limit > 0f) {
            swing(aim, grip, shoulder, reach, limit);
        }

        return new Vector3f[] {
                new Vector3f(aim).mul(-ARM).add(grip),
                new Vector3f(aim).mul(-SEGMENT).add(grip),
                new Vector3f(grip)
        };
    }

    private static void swing(Vector3f aim, Vector3f grip, Vector3f shoulder, float reach, float limit) {
        // How far the unswung arm's top lands from the shoulder decides how much to swing.
        Vector3f root = new Vector3f(aim).mul(-ARM).add(grip);
        float miss = shoulder.distance(root);
        Vector3f toGrip = new Vector3f(grip).sub(shoulder);
        float toGripLength = toGrip.length();
        // No swing when the grip sits on the shoulder or is MAX_REACH or more away from it.
        if (!Float.isFinite(miss) || !Float.isFinite(toGripLength)
                || toGripLength <= 1.0e-6f || toGripLength >= MAX_REACH) return;

        // s maps a miss of 0.06..0.46 onto 0..1, and weight applies smoothstep to it; e.g. a miss
        // of 0.26 gives s = 0.5, and with reach 1 that gives weight 0.5.
        float s = Mth.clamp((miss - MISS_START) / Math.max(0.01f, MISS_FULL - MISS_START), 0f, 1f);
        float weight = Mth.clamp(reach, 0f, 1f) * s * s * (3f - 2f * s);

        Vector3f target = toGrip.div(toGripLength);
        float current = Mth.clamp(aim.dot(target), -1f, 1f);
        // turn is that share of the angle between aim and target, capped at limit degrees and
        // never more than 55°.
        float turn = Math.min((float) Math.acos(current) * weight,
                (float) Math.toRadians(Mth.clamp(limit, 0f, HARD_LIMIT_DEG)));
        if (turn <= 1.0e-5f) return;

        // across is the part of target perpendicular to aim; it vanishes when the two are parallel
        // or opposite, which leaves no plane to turn in.
        Vector3f across = new Vector3f(aim).mul(-current).add(target);
        float acrossLength = across.length();
        if (acrossLength <= 1.0e-6f || !Float.isFinite(acrossLength)) return;

        // Rotates aim by turn toward target in their shared plane and keeps it unit length; with
        // weight 1 and no cap it lands exactly on target.
        aim.mul((float) Math.cos(turn)).add(across.mul((float) Math.sin(turn) / acrossLength));
    }

    private static boolean finite(Vector3f v) {
        return Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }
}
