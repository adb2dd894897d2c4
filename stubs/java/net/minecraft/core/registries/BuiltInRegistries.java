/*
 * Stand-in for Minecraft's BuiltInRegistries (the game is not served by any registry here).
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();

    private BuiltInRegistries() {
    }
}
