/*
 * Stand-in for Minecraft's MultiBufferSource (the game is not served by any registry here): hands
 * out a vertex consumer per render type.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);
}
