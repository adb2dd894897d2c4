/*
 * Stand-in for Minecraft's PlayerRenderer, with NeoForge's render events (neither is served by any
 * registry here): sets the model's parts shown by the player's skin settings, posts
 * RenderPlayerEvent.Pre and Post around the draw, and draws the main-hand item at the main arm's
 * hand, in that hand's display context, through its custom item renderer.
 */
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.NeoForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(boolean slim) {
        super(new PlayerModel<>(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64)
                .bakeRoot(), slim));
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }

    @Override
    public void render(AbstractClientPlayer player, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        setModelProperties(player);
        // Ignores the event's result, whereas in NeoForge a cancelled Pre skips the draw and the
        // Post event.
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, pose, buffers, light));
        super.render(player, yaw, partialTick, pose, buffers, light);
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTick, pose, buffers, light));
    }

    /**
     * Sets only arms and sleeves; Minecraft's renderer also sets hat, jacket and pants, and hides
     * most parts for spectators.
     */
    private void setModelProperties(AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> model = getModel();
        model.leftArm.visible = true;
        model.rightArm.visible = true;
        model.leftSleeve.visible = player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
        model.rightSleeve.visible = player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);
    }

    @Override
    protected void scale(AbstractClientPlayer player, PoseStack pose, float partialTick) {
        pose.scale(0.9375f, 0.9375f, 0.9375f);
    }

    @Override
    protected void renderLayers(AbstractClientPlayer player, PoseStack pose, MultiBufferSource buffers, int light) {
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            return;
        }
        boolean left = player.getMainArm() == HumanoidArm.LEFT;
        pose.pushPose();
        (left ? getModel().leftArm : getModel().rightArm).translateAndRotate(pose);
        pose.mulPose(Axis.XP.rotationDegrees(-90f));
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        pose.translate((left ? 1f : -1f) / 16f, 0.125f, -0.625f);
        // Always calls the custom renderer; in the game only items with a built-in model reach it,
        // and both hands draw.
        IClientItemExtensions.of(stack).getCustomRenderer().renderByItem(stack, left
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
