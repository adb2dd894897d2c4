/*
 * Skips the `tryInit` call inside the renderer's anonymous handler's `triggerDraw` whenever
 * `DrawGate.skipHandlerDraw` returns true for the stack. It pairs with `TickAnimationEventMixin`,
 * which calls `DrawGate.startedEarly` after its own `tryInit`. The gate then decides whether this
 * second call runs.
 */
package com.brarira.taczfirsttothird.mixin.client;

import com.brarira.taczfirsttothird.client.anim.DrawGate;
import com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The `$1` suffix names the first anonymous class inside the renderer. `remap = false` keeps these
 * names as written.
 */
@Mixin(targets = "com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer$1", remap = false)
public abstract class AnimateGeoItemRendererHandlerMixin {

    // The anonymous render handler's draw call, skipped when DrawGate says the draw already ran.
    @Redirect(
            method = "triggerDraw()V",
            require = 0,
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/tacz/guns/client/renderer/item/AnimateGeoItemRenderer;tryInit(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/player/Player;F)V"
            )
    )
    private void taczfirsttothird$drawOnce(AnimateGeoItemRenderer<?, ?> renderer, ItemStack stack, Player player, float partialTick) {
        // When the gate does not skip, the original call runs with the same arguments. Because
        // `require = 0` is set above, a missing call site leaves `triggerDraw` unchanged instead
        // of failing the load.
        if (!DrawGate.skipHandlerDraw(stack)) {
            renderer.tryInit(stack, player, partialTick);
        }
    }
}
