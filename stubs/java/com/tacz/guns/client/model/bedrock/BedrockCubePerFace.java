/*
 * Stand-in for TaCZ's BedrockCubePerFace (TaCZ is not served by any registry here): a box with per-face uv
 * in pixels that writes its eight corners, transformed by the pose, to the consumer.
 */
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

public class BedrockCubePerFace implements BedrockCube {
    public final float minX, minY, minZ, maxX, maxY, maxZ;

    public BedrockCubePerFace(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    @Override
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        int color = ((int) (alpha * 255) << 24) | ((int) (red * 255) << 16) | ((int) (green * 255) << 8) | (int) (blue * 255);
        for (int i = 0; i < 8; i++) {
            Vector3f corner = pose.pose().transformPosition(new Vector3f(
                    (i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ).div(16f));
            consumer.addVertex(corner.x, corner.y, corner.z, color, 0f, 0f, overlay, light, 0f, 1f, 0f);
        }
    }
}
