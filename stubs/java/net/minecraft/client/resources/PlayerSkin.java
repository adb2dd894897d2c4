/*
 * Stand-in for Minecraft's PlayerSkin (the game is not served by any registry here): the texture a
 * player is drawn with.
 */
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {
}
