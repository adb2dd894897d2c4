/*
 * Stand-in for TaCZ's GunDisplay (TaCZ is not served by any registry here): a gun pack's
 * definition of how a gun looks: how its model is built, its texture, its animation script, its
 * casing ejection and its third-person player animation.
 */
package com.tacz.guns.client.resource.pojo.display.gun;

import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.model.BedrockGunModel;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public record GunDisplay(
        Supplier<BedrockGunModel> model,
        ResourceLocation texture,
        BiConsumer<BedrockGunModel, GunAnimationStateContext> animation,
        ShellEjection shellEjection,
        ResourceLocation playerAnimator3rd) {
}
