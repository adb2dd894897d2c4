/*
 * Stand-in for Leaning or Not's EMF compat (the mod is not served by any registry here): an EMF
 * animation hook that leans each player's body, and whether it is hooked.
 */
package com.brarira.leaningornot.compat;

import com.brarira.leaningornot.client.ClientLeaningData;
import com.brarira.leaningornot.hitbox.LeanPose;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

import traben.entity_model_features.EMFAnimationApi;

public final class EmfLeanCompat {
    private static boolean hooked;

    private EmfLeanCompat() {
    }

    public static void hook() {
        hooked = EMFAnimationApi.registerAnimationHook(new EMFAnimationApi.EMFAnimationHook() {
            @Override
            public void onAnimationEnd(AnimationContext context, boolean cancelled) {
                ModelPart body = context.animatingModelRoot().getAllVanillaPartsByNameEMF().get("body");
                if (body != null && EMFAnimationApi.getCurrentEntity() instanceof AbstractClientPlayer player) {
                    float angle = ClientLeaningData.getRenderLeanAngle(player);
                    body.x -= LeanPose.upperBodyShiftRight(angle);
                    body.y += ClientLeaningData.getUpperBodyDropPixels(player, angle);
                    body.zRot += LeanPose.upperBodyRoll(angle);
                }
            }
        });
    }
}
