/*
 * Builds a compound id for lrtactical custom items and decides whether such an id names a melee
 * weapon, all through reflection. id returns "<registry key>|<custom id>" only when the stack's
 * item implements the custom item interface. melee accepts the "lrtactical:melee|" prefix
 * directly, otherwise resolves the registry part and tests it against the melee interface. bind
 * loads the handles lazily, and getId doubles as its ready marker.
 */
package com.brarira.taczfirsttothird.compat;

import java.lang.reflect.Method;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

public final class LrTacticalCompat {

    public static final boolean LOADED = ModList.get() != null && ModList.get().isLoaded("lrtactical");

    private static final String CUSTOM_ITEM = "me.xjqsh.lrtactical.api.item.ICustomItem";
    private static final String MELEE_WEAPON = "me.xjqsh.lrtactical.api.item.IMeleeWeapon";

    private static volatile Class<?> customItem, meleeWeapon;
    private static volatile Method getId;
    private static volatile boolean failed;

    private LrTacticalCompat() {}

    public static String id(ItemStack stack) {
        if (!LOADED || failed || stack == null || stack.isEmpty() || !bind()) return null;
        if (!customItem.isInstance(stack.getItem())) return null;
        try {
            Object id = getId.invoke(stack.getItem(), stack);
            // A null result or any other type yields null.
            if (!(id instanceof ResourceLocation location)) return null;
            // "<registry item>|<custom id>"
            return BuiltInRegistries.ITEM.getKey(stack.getItem()) + "|" + location;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Unlike bind, a failure here does not set failed, so the next call tries again.
            return null;
        }
    }

    public static boolean melee(String id) {
        if (id == null) return false;
        if (id.startsWith("lrtactical:melee|")) return true;
        // Without a '|' there is no registry part to look up, so the answer is false.
        int bar = id.indexOf('|');
        if (bar < 0 || !LOADED || failed || !bind() || meleeWeapon == null) return false;
        // For "lrtactical:knife|x" the base is lrtactical:knife; a malformed base parses to null.
        var base = ResourceLocation.tryParse(id.substring(0, bar));
        // containsKey is checked first so an unknown key is never passed to get.
        return base != null && BuiltInRegistries.ITEM.containsKey(base)
                && meleeWeapon.isInstance(BuiltInRegistries.ITEM.get(base));
    }

    private static boolean bind() {
        if (getId != null) return true;
        try {
            Class<?> custom = Class.forName(CUSTOM_ITEM);
            Method identity = custom.getMethod("getId", ItemStack.class);
            customItem = custom;
            try {
                // The melee interface is optional: without it only the registry lookup in melee is
                // disabled.
                meleeWeapon = Class.forName(MELEE_WEAPON);
            } catch (ReflectiveOperationException | LinkageError e) {
                meleeWeapon = null;
            }
            getId = identity;
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            failed = true;
            return false;
        }
    }
}
