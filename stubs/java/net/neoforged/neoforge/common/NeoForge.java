/*
 * Stand-in for NeoForge's NeoForge class (NeoForge is not served by any registry here): the game
 * event bus, a real bus from net.neoforged:bus.
 */
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
