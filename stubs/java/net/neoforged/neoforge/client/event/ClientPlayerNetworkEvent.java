/*
 * Stand-in for NeoForge's ClientPlayerNetworkEvent (NeoForge is not served by any registry here):
 * posted when the client leaves a server.
 */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
