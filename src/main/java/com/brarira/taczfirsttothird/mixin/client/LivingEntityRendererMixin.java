/*
 * Hands a player's body pose to the replay just before the body model is drawn: the pose is then
 * in the model's space, after the renderer's turns and its -1 scale, the space setupAnim posed the
 * parts in.
 */
package com.brarira.taczfirsttothird.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczfirsttothird.client.render.ReplayRender;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin<T extends LivingEntity, M extends EntityModel<T>> {

    @Shadow
    protected M model;

    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V"))
    private void taczfirsttothird$layArms(LivingEntity entity, float yaw, float partialTick, PoseStack pose,
                                          MultiBufferSource buffers, int light, CallbackInfo ci) {
        if (entity instanceof Player player && this.model instanceof PlayerModel<?> body) {
            ReplayRender.layArms(player, body, pose, partialTick);
        }
    }
}
