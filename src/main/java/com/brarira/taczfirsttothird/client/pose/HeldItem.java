/*
 * Resolves three things for a held stack: an id string, an animation model and a Lua animation
 * state machine. Each lookup first checks whether the stack is a TACZ gun and, if so, goes through
 * the gun display from TimelessAPI. Anything else falls back to LrTacticalCompat's id and the
 * item's custom client renderer. renderer returns null for every gun, so model and machine never
 * mix the two paths. A null stack gives null from every lookup and false from isGun.
 */
package com.brarira.taczfirsttothird.client.pose;

import com.brarira.taczfirsttothird.compat.LrTacticalCompat;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.model.BedrockAnimatedModel;
import com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer;
import com.tacz.guns.client.resource.GunDisplayInstance;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * One place that knows how to reach a held item's animation model and state machine, whether it
 * is a TACZ gun or an animated item supported through {@link LrTacticalCompat}. Lookups return
 * null when the item has nothing to offer.
 */
public final class HeldItem {

    private HeldItem() {}

    /** The held item's stable identity, the namespaced id, or null when nothing usable is held. */
    public static String id(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun != null) {
            return gun.getGunId(stack).toString();
        }
        // For non-gun items the compat layer decides. A null result here is also what renderer
        // treats as an unsupported item.
        return LrTacticalCompat.id(stack);
    }

    public static boolean isGun(ItemStack stack) {
        return stack != null && IGun.getIGunOrNull(stack) != null;
    }

    /** A modded animated item's renderer, or null when the stack is something else. */
    public static AnimateGeoItemRenderer<?, ?> renderer(ItemStack stack) {
        // Guns are rejected before the renderer is looked up, so a gun with a custom renderer
        // never takes the modded path.
        if (stack == null || stack.isEmpty() || isGun(stack) || LrTacticalCompat.id(stack) == null) {
            return null;
        }
        // Only an AnimateGeoItemRenderer can supply a model and a state machine. Any other
        // renderer, or none at all, gives null.
        return IClientItemExtensions.of(stack).getCustomRenderer() instanceof AnimateGeoItemRenderer<?, ?> r
                ? r : null;
    }

    /**
     * Whatever animation model a held item exposes, a gun's gun model or a modded renderer's live
     * model. Null when there is none.
     */
    public static BedrockAnimatedModel model(ItemStack stack) {
        if (isGun(stack)) {
            // getGunDisplay yields an Optional, so a gun whose display cannot be resolved gives
            // null rather than an exception.
            return TimelessAPI.getGunDisplay(stack)
                    .map(GunDisplayInstance::getGunModel)
                    .orElse(null);
        }
        AnimateGeoItemRenderer<?, ?> animated = renderer(stack);
        return animated == null ? null : animated.getModel(stack);
    }

    /** Whatever animation state machine a held item exposes, or null when there is none. */
    public static LuaAnimationStateMachine<?> machine(ItemStack stack) {
        if (isGun(stack)) {
            return TimelessAPI.getGunDisplay(stack)
                    .map(GunDisplayInstance::getAnimationStateMachine)
                    .orElse(null);
        }
        AnimateGeoItemRenderer<?, ?> animated = renderer(stack);
        return animated == null ? null : animated.getStateMachine(stack);
    }
}
