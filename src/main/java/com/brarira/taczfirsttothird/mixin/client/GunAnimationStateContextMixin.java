/*
 * When TaCZ pops a casing from a gun, pops one from the local player's replayed copy of it too.
 */
package com.brarira.taczfirsttothird.mixin.client;

import com.brarira.taczfirsttothird.client.render.GunReplay;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.resource.GunDisplayInstance;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GunAnimationStateContext.class, remap = false)
public abstract class GunAnimationStateContextMixin {

    @Shadow
    @Final
    private GunDisplayInstance display;

    @Inject(method = "popShellFrom(I)V", at = @At("HEAD"))
    private void taczfirsttothird$popShell(int index, CallbackInfo ci) {
        GunReplay.popShell(display, index);
    }
}
