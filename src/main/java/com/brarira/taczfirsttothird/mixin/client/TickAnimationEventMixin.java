/*
 * Wraps the `tryInit` call that the per-frame tick animation handler makes: it runs the call as
 * before, then reports the stack to `DrawGate.startedEarly`.
 */
package com.brarira.taczfirsttothird.mixin.client;

import com.brarira.taczfirsttothird.client.anim.DrawGate;
import com.tacz.guns.client.event.TickAnimationEvent;
import com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = TickAnimationEvent.class, remap = false)
public abstract class TickAnimationEventMixin {

    /**
     * With `require = 0` a missing method or call site does not stop loading. In that case nothing
     * reaches `DrawGate` from here.
     */
    @Redirect(
            method = "tickAnimation(Lnet/neoforged/neoforge/client/event/RenderFrameEvent$Post;)V",
            require = 0,
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/tacz/guns/client/renderer/item/AnimateGeoItemRenderer;tryInit(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/player/Player;F)V"
            )
    )
    private static void taczfirsttothird$noteDraw(AnimateGeoItemRenderer<?, ?> renderer, ItemStack stack, Player player, float partialTick) {
        // The original call runs first, so the gate is told only after the draw has started.
        // `AnimateGeoItemRendererHandlerMixin` later asks the same gate whether to skip its own
        // `tryInit`.
        renderer.tryInit(stack, player, partialTick);
        DrawGate.startedEarly(stack);
    }
}
