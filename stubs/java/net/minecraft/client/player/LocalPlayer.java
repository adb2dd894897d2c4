/*
 * Stand-in for Minecraft's LocalPlayer (the game is not served by any registry here): the player
 * this client controls, with its connection to the server.
 */
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.Level;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(Level level, UUID uuid, ClientPacketListener connection) {
        super(level, uuid);
        this.connection = connection;
    }
}
