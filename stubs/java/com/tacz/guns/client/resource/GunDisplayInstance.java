/*
 * Stand-in for TaCZ's GunDisplayInstance (TaCZ is not served by any registry here): a gun's
 * display built from its definition, with its own model and its own animation state machine.
 */
package com.tacz.guns.client.resource;

import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.resource.pojo.display.gun.GunDisplay;
import com.tacz.guns.client.resource.pojo.display.gun.ShellEjection;

import net.minecraft.resources.ResourceLocation;

public class GunDisplayInstance {
    private final ResourceLocation displayId;
    private final GunDisplay display;
    private final BedrockGunModel gunModel;
    private final LuaAnimationStateMachine<GunAnimationStateContext> animationStateMachine;

    private GunDisplayInstance(ResourceLocation displayId, GunDisplay display) {
        this.displayId = displayId;
        this.display = display;
        this.gunModel = display.model().get();
        GunAnimationStateContext context = new GunAnimationStateContext(this);
        this.animationStateMachine = new LuaAnimationStateMachine<>(context,
                ctx -> display.animation().accept(gunModel, ctx));
    }

    public static GunDisplayInstance create(ResourceLocation displayId, GunDisplay display) {
        return new GunDisplayInstance(displayId, display);
    }

    public BedrockGunModel getGunModel() {
        return gunModel;
    }

    public LuaAnimationStateMachine<GunAnimationStateContext> getAnimationStateMachine() {
        return animationStateMachine;
    }

    public ResourceLocation getModelTexture() {
        return display.texture();
    }

    public ShellEjection getShellEjection() {
        return display.shellEjection();
    }

    public ResourceLocation getPlayerAnimator3rd() {
        return display.playerAnimator3rd();
    }
}
