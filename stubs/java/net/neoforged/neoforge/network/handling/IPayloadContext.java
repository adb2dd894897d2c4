/*
 * Stand-in for NeoForge's IPayloadContext (NeoForge is not served by any registry here): the side
 * a payload arrived on, its player and the main-thread queue.
 */
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    CompletableFuture<Void> enqueueWork(Runnable task);

    Player player();
}
