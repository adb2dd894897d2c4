/*
 * Lets a gun's Lua animation state machine keep running while the camera is outside first person,
 * so bone poses exist for third-person views. At the head of `visualUpdate` it updates the
 * context, steps the machine and runs its visual update, then clears the model and cancels the
 * target. The clear call is where `BedrockAnimatedModelMixin` hands the pose to `PoseTracker`. So
 * the order evaluate, then clean is what feeds the tracker.
 */
package com.brarira.taczfirsttothird.mixin.client;

import com.brarira.taczfirsttothird.client.pose.HeldItem;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.client.animation.statemachine.ItemAnimationStateContext;
import com.tacz.guns.client.model.BedrockAnimatedModel;
import com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AnimateGeoItemRenderer.class, remap = false)
public abstract class AnimateGeoItemRendererMixin<M extends BedrockAnimatedModel, CTX extends ItemAnimationStateContext> {

    /**
     * These shadows bind to the renderer's own methods, so the calls below run its real
     * implementations.
     */
    @Shadow
    public abstract M getModel(ItemStack stack);

    @Shadow
    public abstract LuaAnimationStateMachine<CTX> getStateMachine(ItemStack stack);

    @Shadow
    public abstract void updateContext(CTX context, ItemStack stack, Player player, float partialTicks);

    /**
     * Outside first person, advances the gun's {@code LuaAnimationStateMachine} without rendering
     * the model, so the evaluated bone transforms can still be read.
     */
    @Inject(method = "visualUpdate", at = @At("HEAD"), cancellable = true)
    private void taczfirsttothird$animateOffscreen(ItemStack stack, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Returning without cancelling lets the original `visualUpdate` run. That covers the case
        // with no local player and the whole of first person.
        if (mc.player == null || mc.options.getCameraType().isFirstPerson()) return;
        // Only a `GunItemRendererWrapper`, or the renderer `HeldItem` reports for this stack, is
        // advanced here. Any other instance falls through to the original method.
        if (!((Object) this instanceof GunItemRendererWrapper) && HeldItem.renderer(stack) != (Object) this)
            return;

        M model = this.getModel(stack);
        LuaAnimationStateMachine<CTX> machine = this.getStateMachine(stack);
        // Without a model or an initialized machine there is nothing to evaluate, so the original
        // method runs.
        if (model == null || machine == null || !machine.isInitialized()) return;

        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(true);
        // The context, if present, is filled with the local player's state before `update`, so
        // this frame's transitions see current values.
        machine.processContextIfExist(ctx -> this.updateContext(ctx, stack, mc.player, partialTick));
        machine.update();
        machine.visualUpdate();

        // Clear this frame's bone transforms from the model; the pose is captured on the way in.
        model.cleanAnimationTransform();
        // Cancelling skips the rest of the target method for this call.
        ci.cancel();
    }
}
