/*
 * Stand-in for Minecraft's RenderType (the game is not served by any registry here): names how a
 * texture is drawn.
 */
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public record RenderType(String name, ResourceLocation texture) {
    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }
}
