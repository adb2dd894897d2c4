/*
 * Stand-in for TaCZ's GunItemRendererWrapper (TaCZ is not served by any registry here): the item
 * renderer of every gun, drawing the gun's display model with its texture, and keeping where the
 * muzzle was last drawn in third person.
 */
package com.tacz.guns.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.GunDisplayInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GunItemRendererWrapper extends AnimateGeoItemRenderer<BedrockGunModel, GunAnimationStateContext> {
    /** Where the muzzle bone was last drawn in third person, in the draw's space. */
    public static Vector3f thirdPersonMuzzle;

    @Override
    public BedrockGunModel getModel(ItemStack stack) {
        return TimelessAPI.getGunDisplay(stack).map(GunDisplayInstance::getGunModel).orElse(null);
    }

    @Override
    public LuaAnimationStateMachine<GunAnimationStateContext> getStateMachine(ItemStack stack) {
        return TimelessAPI.getGunDisplay(stack).map(GunDisplayInstance::getAnimationStateMachine).orElse(null);
    }

    @Override
    public void updateContext(GunAnimationStateContext context, ItemStack stack, Player player, float partialTicks) {
        context.setPartialTicks(partialTicks);
    }

    @Override
    public ResourceLocation getTextureLocation(ItemStack stack) {
        return TimelessAPI.getGunDisplay(stack).map(GunDisplayInstance::getModelTexture).orElse(null);
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
                             int light, int overlay) {
        BedrockGunModel model = getModel(stack);
        if (model != null) {
            model.render(pose, stack, context, RenderType.entityTranslucent(getTextureLocation(stack)), light, overlay,
                    buffers);
        }
    }

    /** Records where the model's "muzzle_pos" bone sits under the given pose. */
    public static void captureThirdPersonMuzzle(PoseStack pose, BedrockGunModel model) {
        List<BedrockPart> path = new ArrayList<>();
        for (BedrockPart part = model.getNode("muzzle_pos"); part != null; part = part.getParent()) {
            path.add(0, part);
        }
        if (path.isEmpty()) {
            return;
        }
        pose.pushPose();
        for (BedrockPart part : path) {
            part.translateAndRotateAndScale(pose);
        }
        thirdPersonMuzzle = pose.last().pose().transformPosition(new Vector3f());
        pose.popPose();
    }
}
