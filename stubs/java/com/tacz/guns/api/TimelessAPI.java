/*
 * Stand-in for TaCZ's TimelessAPI (TaCZ is not served by any registry here): the client's gun
 * displays, looked up by the gun id of a held stack.
 */
package com.tacz.guns.api;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class TimelessAPI {
    private static final Map<ResourceLocation, GunDisplayInstance> DISPLAYS = new HashMap<>();

    private TimelessAPI() {
    }

    /** Loads a gun's display, as TaCZ does when it reads a gun pack. */
    public static void registerGunDisplay(ResourceLocation gunId, GunDisplayInstance display) {
        DISPLAYS.put(gunId, display);
    }

    public static Optional<GunDisplayInstance> getGunDisplay(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        return gun == null ? Optional.empty() : Optional.ofNullable(DISPLAYS.get(gun.getGunId(stack)));
    }
}
