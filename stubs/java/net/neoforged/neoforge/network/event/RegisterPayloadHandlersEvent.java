/*
 * Stand-in for NeoForge's RegisterPayloadHandlersEvent (NeoForge is not served by any registry
 * here): posted on a mod's bus so it can register its payload channels.
 */
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
