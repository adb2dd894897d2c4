/*
 * Stand-in for TaCZ's AnimateGeoItemRenderer (TaCZ is not served by any registry here): an item
 * renderer whose model a state machine animates. tryInit starts the machine and triggers the draw
 * animation; visualUpdate runs the machine's visual step; its draw handler (its first anonymous
 * class) starts the draw for the local player's held item.
 */
package com.tacz.guns.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.client.animation.statemachine.ItemAnimationStateContext;
import com.tacz.guns.client.model.BedrockAnimatedModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public abstract class AnimateGeoItemRenderer<M extends BedrockAnimatedModel, CTX extends ItemAnimationStateContext>
        extends BlockEntityWithoutLevelRenderer {

    /** Starts the draw animation of the local player's held item when it is equipped. */
    public final DrawHandler drawHandler = new DrawHandler() {
        @Override
        public void triggerDraw() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                tryInit(mc.player.getMainHandItem(), mc.player, mc.getTimer().getGameTimeDeltaPartialTick(true));
            }
        }
    };

    public abstract M getModel(ItemStack stack);

    public abstract LuaAnimationStateMachine<CTX> getStateMachine(ItemStack stack);

    public abstract void updateContext(CTX context, ItemStack stack, Player player, float partialTicks);

    public abstract ResourceLocation getTextureLocation(ItemStack stack);

    /** Initializes the item's state machine if needed and triggers its draw animation. */
    public void tryInit(ItemStack stack, Player player, float partialTicks) {
        LuaAnimationStateMachine<CTX> machine = getStateMachine(stack);
        if (machine == null) {
            return;
        }
        if (!machine.isInitialized()) {
            machine.initialize();
        }
        machine.processContextIfExist(ctx -> updateContext(ctx, stack, player, partialTicks));
        machine.trigger("draw");
    }

    /** Runs the visual step of the item's state machine, posing its model for this frame. */
    public void visualUpdate(ItemStack stack) {
        LuaAnimationStateMachine<CTX> machine = getStateMachine(stack);
        if (machine != null && machine.isInitialized()) {
            machine.visualUpdate();
        }
    }

    /**
     * The inverse of the transform down a chain of bones, counted from the model's origin 24 pixels
     * (1.5 blocks) below its root: what puts the last bone where a first-person view, lifted 1.5
     * blocks and turned half round, has its camera.
     */
    public static Matrix4f getPositioningNodeInverse(List<BedrockPart> path) {
        PoseStack pose = new PoseStack();
        for (BedrockPart part : path) {
            part.translateAndRotateAndScale(pose);
        }
        return new Matrix4f().translate(0f, 1.5f, 0f).mul(new Matrix4f(pose.last().pose()).invert());
    }

    public interface DrawHandler {
        void triggerDraw();
    }
}
