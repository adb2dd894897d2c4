/*
 * Where TaCZ draws a gun in a player's main hand in third person, draws the replayed gun instead
 * when there is one for the player whose body is being drawn, and cancels TaCZ's own draw.
 */
package com.brarira.taczfirsttothird.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczfirsttothird.client.render.ReplayRender;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GunItemRendererWrapper.class, remap = false)
public abstract class GunItemRendererWrapperMixin {

    @Inject(method = "renderByItem", at = @At("HEAD"), cancellable = true)
    private void taczfirsttothird$replay(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                                         MultiBufferSource buffers, int light, int overlay, CallbackInfo ci) {
        if (ReplayRender.submit(context, buffers, light)) {
            ci.cancel();
        }
    }
}
