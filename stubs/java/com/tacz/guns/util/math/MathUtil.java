/*
 * Stand-in for TaCZ's MathUtil (TaCZ is not served by any registry here): blends two matrices.
 */
package com.tacz.guns.util.math;

import org.joml.Matrix4f;

public final class MathUtil {
    private MathUtil() {
    }

    /** Writes into {@code out} the element-wise blend from {@code from} to {@code to} by {@code alpha}. */
    public static void applyMatrixLerp(Matrix4f from, Matrix4f to, Matrix4f out, float alpha) {
        out.set(from).lerp(to, alpha);
    }
}
