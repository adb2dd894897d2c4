/*
 * Stand-in for NeoForge's IClientItemExtensions (NeoForge is not served by any registry here): an
 * item's client hooks, such as its custom renderer, registered per item.
 */
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };
    BlockEntityWithoutLevelRenderer NO_RENDERER = new BlockEntityWithoutLevelRenderer();
    Map<Item, IClientItemExtensions> REGISTERED = new HashMap<>();

    static IClientItemExtensions of(ItemStack stack) {
        return REGISTERED.getOrDefault(stack.getItem(), DEFAULT);
    }

    static void register(Item item, IClientItemExtensions extensions) {
        REGISTERED.put(item, extensions);
    }

    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return NO_RENDERER;
    }
}
