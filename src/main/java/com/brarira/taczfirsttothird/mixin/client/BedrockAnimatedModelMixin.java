/*
 * Hooks the start of `cleanAnimationTransform` so the model's current bone transforms reach
 * `PoseTracker.capture` before they are cleared.
 */
package com.brarira.taczfirsttothird.mixin.client;

import com.brarira.taczfirsttothird.client.pose.PoseTracker;
import com.tacz.guns.client.model.BedrockAnimatedModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockAnimatedModel.class, remap = false)
public abstract class BedrockAnimatedModelMixin {

    @Inject(method = "cleanAnimationTransform", at = @At("HEAD"))
    private void taczfirsttothird$readPose(CallbackInfo ci) {
        // The double cast through `Object` is needed because the mixin class is not a compile-time
        // subtype of `BedrockAnimatedModel`.
        PoseTracker.capture((BedrockAnimatedModel) (Object) this);
    }
}
