/*
 * Stand-in for NeoForge's PacketDistributor (NeoForge is not served by any registry here): encodes
 * each payload with its registered codec and queues the bytes for the host to deliver, to the
 * server (target null) or to one player.
 */
package net.neoforged.neoforge.network;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    public static final Queue<Packet> SENT = new ArrayDeque<>();

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        SENT.add(new Packet(null, payload.type().id(), PayloadRegistrar.encode(payload)));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        SENT.add(new Packet(player, payload.type().id(), PayloadRegistrar.encode(payload)));
    }

    public record Packet(ServerPlayer target, ResourceLocation channel, byte[] bytes) {
    }
}
