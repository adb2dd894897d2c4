/*
 * Lets the gun arms be laid after Entity Model Features has animated a player's body: after each
 * EMF animation pass, if GunReplay is waiting, the model's "body" part is handed to GunReplay.
 */
package com.brarira.taczfirsttothird.compat;

import com.brarira.taczfirsttothird.client.render.GunReplay;

import traben.entity_model_features.EMFAnimationApi;
import traben.entity_model_features.models.animation.state.EMFEntityRenderState;
import traben.entity_model_features.models.parts.EMFModelPartRoot;

/**
 * EMF animation hook that lays the gun arms once EMF has animated the player's body.
 * Loaded by reflection only when EMF is present.
 */
public final class EmfArmHook extends EMFAnimationApi.EMFAnimationHook {

    private EmfArmHook() {
    }

    /**
     * Returns whether EMF accepted the hook; EmfCompat treats false as a failed registration.
     */
    public static boolean register() throws Exception {
        return EMFAnimationApi.registerAnimationHook(new EmfArmHook());
    }

    @Override
    public void onAnimationEnd(AnimationContext context, boolean cancelled) {
        try {
            if (context == null || !GunReplay.awaitingEmf()) return;
            // First-person hand rendering is skipped.
            EMFEntityRenderState state = context.activeState();
            EMFModelPartRoot root = context.animatingModelRoot();
            // Skips models without a root and first-person hand passes.
            if (root == null || state != null && state.isFirstPersonHand()) return;
            GunReplay.afterEmfAnimation(root.getAllVanillaPartsByNameEMF().get("body"));
        } catch (Throwable ignored) { // a failing hook is ignored
        }
    }
}
