/*
 * Stand-in for LR Tactical's ICustomItem (the mod is not served by any registry here): an item
 * whose stacks carry a custom id.
 */
package me.xjqsh.lrtactical.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface ICustomItem {
    ResourceLocation getId(ItemStack stack);
}
