/*
 * Moves gun poses from one client to nearby clients through the server. A client calls `upload`.
 * The server's handler replaces the player id with the sender's entity id and relays the payload
 * to other players in the same level within 64 blocks. A receiving client passes it to
 * `PoseTracker.receive`. One payload type is registered in both directions, so `handle` serves
 * both sides, told apart by whether the context player is a `ServerPlayer`.
 */
package com.brarira.taczfirsttothird.network;

import com.brarira.taczfirsttothird.client.pose.PoseTracker;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class FirstToThirdNetwork {

    /**
     * Version string given to the payload registrar for this mod's channel.
     */
    private static final String VERSION = "1";
    /**
     * Relay radius in blocks, compared in squared form against `distanceToSqr`.
     */
    private static final double RANGE = 64.0;

    private FirstToThirdNetwork() {
    }

    public static void register(final IEventBus modBus) {
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> {
            PayloadRegistrar registrar = event.registrar(VERSION);
            registrar.playBidirectional(PosePayload.TYPE, PosePayload.CODEC, FirstToThirdNetwork::handle);
        });
    }

    public static boolean upload(final ClientPacketListener connection, final PosePayload pose) {
        // Returns false without sending when there is no connection or the server has not
        // announced the pose channel.
        if (connection == null || !connection.hasChannel(PosePayload.TYPE)) return false;
        PacketDistributor.sendToServer(pose);
        return true;
    }

    private static void handle(final PosePayload payload, final IPayloadContext context) {
        if (payload.pose() == null) return;
        // `enqueueWork` runs the player lookup, relay and tracker update on the main thread rather
        // than the network thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer sender) {
                // A client is not trusted to name its own entity.
                relay(sender, new PosePayload(sender.getId(), payload.pose()));
            } else {
                PoseTracker.receive(payload.playerId(), payload.pose());
            }
        });
    }

    private static void relay(final ServerPlayer sender, final PosePayload pose) {
        // 64 squared is 4096. Comparing squared distances avoids a square root per player.
        double sq = RANGE * RANGE;
        for (ServerPlayer viewer : sender.serverLevel().players()) {
            // The sender is skipped. The strict less-than means a player exactly 64 blocks away
            // receives nothing.
            if (viewer != sender && viewer.distanceToSqr(sender) < sq) {
                PacketDistributor.sendToPlayer(viewer, pose);
            }
        }
    }
}
