/*
 * Mod constructor that NeoForge calls with the mod's event bus and container. It registers
 * networking first, then the config, and adds the config screen only when running on the client
 * distribution, because the screen factory uses client-only GUI classes.
 */
package com.brarira.taczfirsttothird;

import com.brarira.taczfirsttothird.client.ConfigScreen;
import com.brarira.taczfirsttothird.config.FirstToThirdConfig;
import com.brarira.taczfirsttothird.network.FirstToThirdNetwork;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

/** NeoForge entry point: wires networking, registers config, and registers the config screen on the client. */
@Mod(TaczFirstToThird.MOD_ID)
public final class TaczFirstToThird {
    public static final String MOD_ID = "tacz_first_to_third";

    public TaczFirstToThird(IEventBus bus, ModContainer container) {
        FirstToThirdNetwork.register(bus);
        FirstToThirdConfig.register(container, bus);
        if (FMLEnvironment.dist.isClient()) {
            ConfigScreen.register(container);
        }
    }
}
