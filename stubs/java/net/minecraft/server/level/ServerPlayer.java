/*
 * Stand-in for Minecraft's ServerPlayer (the game is not served by any registry here): a player as
 * the server holds it, in a server level.
 */
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, UUID uuid) {
        super(level, uuid);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }
}
