/*
 * Stand-in for Minecraft's VertexConsumer (the game is not served by any registry here): takes the
 * vertices a model writes.
 */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    void addVertex(float x, float y, float z, int color, float u, float v, int overlayUv, int lightUv,
                   float nx, float ny, float nz);

    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);
}
