/*
 * Stand-in for TaCZ's BedrockCube (TaCZ is not served by any registry here): a cube that writes its
 * corners to a vertex consumer.
 */
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface BedrockCube {
    void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                 float red, float green, float blue, float alpha);
}
