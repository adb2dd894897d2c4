/*
 * Stand-in for TaCZ's IGun (TaCZ is not served by any registry here): an item that is a gun, and
 * the gun id a stack of it carries.
 */
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    ResourceLocation getGunId(ItemStack stack);

    static IGun getIGunOrNull(ItemStack stack) {
        return stack != null && stack.getItem() instanceof IGun gun ? gun : null;
    }
}
