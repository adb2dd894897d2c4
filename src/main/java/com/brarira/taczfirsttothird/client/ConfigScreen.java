/*
 * Registers NeoForge's generic ConfigurationScreen as this mod's screen factory, so the mods menu
 * builds the settings page from the registered config.
 */
package com.brarira.taczfirsttothird.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Hooks the NeoForge config screen ("Configure" in the mods menu). */
public final class ConfigScreen {
    private ConfigScreen() {
    }

    public static void register(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
