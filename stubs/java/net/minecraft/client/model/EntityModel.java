/*
 * Stand-in for Minecraft's EntityModel (the game is not served by any registry here): a model
 * posed for an entity, then drawn into a buffer.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                   float headYaw, float headPitch);

    public abstract void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color);
}
