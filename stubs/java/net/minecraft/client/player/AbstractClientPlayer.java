/*
 * Stand-in for Minecraft's AbstractClientPlayer (the game is not served by any registry here): a
 * player as a client sees it, with its skin.
 */
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AbstractClientPlayer extends Player {
    private final PlayerSkin skin;

    public AbstractClientPlayer(Level level, UUID uuid) {
        super(level, uuid);
        skin = new PlayerSkin(ResourceLocation.fromNamespaceAndPath("minecraft", "skins/" + uuid));
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
