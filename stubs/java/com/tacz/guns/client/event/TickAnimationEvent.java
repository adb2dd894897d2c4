/*
 * Stand-in for TaCZ's TickAnimationEvent (TaCZ is not served by any registry here): once a frame,
 * for the local player's held animated item, starts its draw when it was just equipped (then lets
 * the renderer's draw handler run) and runs its visual update.
 */
package com.tacz.guns.client.event;

import com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class TickAnimationEvent {
    private static ItemStack equipped;

    private TickAnimationEvent() {
    }

    @SubscribeEvent
    public static void tickAnimation(RenderFrameEvent.Post event) {
        Player player = Minecraft.getInstance().player;
        ItemStack stack = player == null ? null : player.getMainHandItem();
        if (stack == null || !(IClientItemExtensions.of(stack).getCustomRenderer()
                instanceof AnimateGeoItemRenderer<?, ?> renderer)) {
            equipped = null;
            return;
        }
        if (stack != equipped) {
            equipped = stack;
            renderer.tryInit(stack, player, event.getPartialTick());
            renderer.drawHandler.triggerDraw();
        }
        renderer.visualUpdate(stack);
    }
}
