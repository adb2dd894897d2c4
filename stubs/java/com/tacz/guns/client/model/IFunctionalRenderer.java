/*
 * Stand-in for TaCZ's IFunctionalRenderer (TaCZ is not served by any registry here): what a
 * functional bone draws in place of its cubes.
 */
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;

public interface IFunctionalRenderer {
    void render(PoseStack pose, VertexConsumer consumer, ItemDisplayContext context, int light, int overlay);

    default void render(PoseStack pose, VertexConsumer consumer, ItemDisplayContext context, int light, int overlay,
                        MultiBufferSource buffers) {
        render(pose, consumer, context, light, overlay);
    }
}
