/*
 * Stand-in for Minecraft's ClientPacketListener (the game is not served by any registry here): a
 * client's connection, knowing which payload channels the server announced.
 */
package net.minecraft.client.multiplayer;

import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class ClientPacketListener {
    private final Set<ResourceLocation> channels;

    public ClientPacketListener(Set<ResourceLocation> channels) {
        this.channels = channels;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }
}
