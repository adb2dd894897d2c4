/*
 * Stand-in for Minecraft's CustomPacketPayload (the game is not served by any registry here): a
 * mod's packet, naming its channel.
 */
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
