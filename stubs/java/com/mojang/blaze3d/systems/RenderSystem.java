/*
 * Stand-in for Mojang's RenderSystem (the game is not served by any registry here): the current
 * projection and model-view matrices.
 */
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static final Matrix4f PROJECTION = new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 256f);
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private RenderSystem() {
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }
}
