/*
 * Stand-in for NeoForge's IConfigScreenFactory (NeoForge is not served by any registry here): makes
 * a mod's settings screen from the mods list.
 */
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.IExtensionPoint;
import net.neoforged.fml.ModContainer;

public interface IConfigScreenFactory extends IExtensionPoint {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
