/*
 * Stand-in for NeoForge's IPayloadHandler (NeoForge is not served by any registry here): handles a
 * received payload.
 */
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
