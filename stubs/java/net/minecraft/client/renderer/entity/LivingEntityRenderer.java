/*
 * Stand-in for Minecraft's LivingEntityRenderer (the game is not served by any registry here):
 * turns and flips the pose into the model's space, poses the model, draws it, then its layers.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> {
    protected M model;

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    public M getModel() {
        return model;
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float pitch = entity.xRotO + (entity.getXRot() - entity.xRotO) * partialTick;
        pose.mulPose(Axis.YP.rotationDegrees(180f - bodyRot));
        pose.scale(-1f, -1f, 1f);
        scale(entity, pose, partialTick);
        pose.translate(0f, -1.501f, 0f);
        model.setupAnim(entity, 0f, 0f, 0f, headRot - bodyRot, pitch);
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(getTextureLocation(entity))),
                light, OverlayTexture.NO_OVERLAY, -1);
        renderLayers(entity, pose, buffers, light);
        pose.popPose();
    }

    protected void scale(T entity, PoseStack pose, float partialTick) {
    }

    /** Draws what the entity carries, in the model's space. */
    protected void renderLayers(T entity, PoseStack pose, MultiBufferSource buffers, int light) {
    }
}
