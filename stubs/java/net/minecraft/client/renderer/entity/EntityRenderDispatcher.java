/*
 * Stand-in for Minecraft's EntityRenderDispatcher (the game is not served by any registry here):
 * the renderer for an entity; every client player shares one player renderer.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final PlayerRenderer players = new PlayerRenderer(false);

    public LivingEntityRenderer<?, ?> getRenderer(Entity entity) {
        return entity instanceof AbstractClientPlayer ? players : null;
    }
}
