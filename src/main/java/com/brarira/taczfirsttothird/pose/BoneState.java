/*
 * Holds one bone's sixteen floats plus a visibility flag, checked on construction and blended by
 * `towards`. Slots 9 to 12 form a quaternion (x, y, z, w) that must be near unit length; the other
 * slots are only range-checked. `towards` lerps every slot, overwrites the quaternion with a
 * slerp, and builds its result through the same constructor, so blended bones are checked too.
 */
package com.brarira.taczfirsttothird.pose;

import java.util.Arrays;

import org.joml.Quaternionf;

public final class BoneState {

    public static final int SIZE = 16;

    /**
     * Index of the quaternion's x component; y, z and w follow at 10, 11 and 12.
     */
    private static final int QUAT = 9;
    private static final float[] BOUND = new float[SIZE];
    static {
        // Per-slot absolute limits: slots 0 to 5 up to 8192, 6 to 8 up to 8, the quaternion slots
        // 9 to 12 up to 1.01, and 13 to 15 up to 16.
        Arrays.fill(BOUND, 0, 6, 8192f);
        Arrays.fill(BOUND, 6, 9, 8f);
        Arrays.fill(BOUND, 9, 13, 1.01f);
        Arrays.fill(BOUND, 13, 16, 16f);
    }

    private final float[] values;
    private final boolean visible;

    public BoneState(final float[] values, final boolean visible) {
        if (values.length != SIZE) {
            throw new IllegalArgumentException("A bone has " + SIZE + " values, got " + values.length);
        }
        // The wire carries floats with no range, so NaN or an infinity arrives as easily as a
        // number. It has to be stopped here.
        for (int i = 0; i < SIZE; i++) {
            // The negated `<=` form also rejects NaN, since any comparison with NaN is false. For
            // example, NaN or 9000 in slot 3 throws.
            if (!(Math.abs(values[i]) <= BOUND[i])) {
                throw new IllegalArgumentException("Bone value " + i + " out of range: " + values[i]);
            }
        }
        float norm = rotation(values).lengthSquared();
        // The squared length must lie in 0.9 to 1.1, and NaN fails here as well. For example, (0,
        // 0, 0, 0.95) gives 0.9025 and passes, while (0, 0, 0, 0.9) gives 0.81 and throws.
        if (!(norm >= 0.9f && norm <= 1.1f)) {
            throw new IllegalArgumentException("Bone rotation is not a unit quaternion");
        }
        // Cloned so later writes to the caller's array cannot alter a checked bone.
        this.values = values.clone();
        this.visible = visible;
    }

    private static Quaternionf rotation(final float[] v) {
        return new Quaternionf(v[QUAT], v[QUAT + 1], v[QUAT + 2], v[QUAT + 3]);
    }

    public float get(final int index) {
        return values[index];
    }

    public boolean visible() {
        return visible;
    }

    public BoneState towards(final BoneState to, final float alpha) {
        // `alpha` is clamped to 0..1, so a value past 1 stops at the target instead of
        // overshooting.
        float t = Math.min(1f, Math.max(0f, alpha));
        float[] mixed = new float[SIZE];
        for (int i = 0; i < SIZE; i++) {
            mixed[i] = values[i] + (to.values[i] - values[i]) * t;
        }
        // Component-wise lerp of a quaternion passes through zero and shrinks the rotation.
        Quaternionf q = rotation(values).slerp(rotation(to.values), t).normalize();
        mixed[QUAT] = q.x;
        mixed[QUAT + 1] = q.y;
        mixed[QUAT + 2] = q.z;
        mixed[QUAT + 3] = q.w;
        // Visibility switches to the target's only when the blend is complete; until then it keeps
        // this bone's flag.
        return new BoneState(mixed, t >= 1f ? to.visible : visible);
    }
}
