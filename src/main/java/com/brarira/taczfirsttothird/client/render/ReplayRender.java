/*
 * Joins the replay to the game's render. Each player's render marks the body being drawn and turns
 * it to the head, then clears both at its end; each frame starts by pruning the replay. The
 * renderer mixins hand over the body's model-space pose before the body is drawn (layArms) and ask
 * to draw the replayed gun where TaCZ draws its own in third person (submit), with the player's
 * arms, laid on its grips, drawn in the player's skin beside it.
 */
package com.brarira.taczfirsttothird.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczfirsttothird.client.anim.BodyTurn;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "tacz_first_to_third", value = Dist.CLIENT)
public final class ReplayRender {

    /** The body being drawn: its player, model, model-space pose and partial tick. */
    private record Body(Player player, PlayerModel<?> model, Matrix4f pose, float partialTick) {}

    private static Body body;

    private ReplayRender() {}

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        PlayerBodyRender.begin(event.getEntity());
        BodyTurn.begin(event.getEntity());
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        GunReplay.endRender(player);
        BodyTurn.end(player);
        PlayerBodyRender.end(player);
        if (body != null && body.player() == player) {
            body = null;
        }
    }

    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        GunReplay.prune(Minecraft.getInstance());
    }

    /** Called before the body is drawn, with the pose its parts are drawn in. */
    public static void layArms(Player player, PlayerModel<?> model, PoseStack pose, float partialTick) {
        if (!PlayerBodyRender.drawing(player)) {
            return;
        }
        body = new Body(player, model, new Matrix4f(pose.last().pose()), partialTick);
        GunReplay.layArms(player, model, pose, partialTick);
    }

    /**
     * Draws the replayed gun of the player whose body is being drawn, and that player's arms (the
     * sleeves as the skin settings show them), where TaCZ draws the item in the player's main hand.
     *
     * @return true when drawn, so TaCZ's own third-person draw is skipped
     */
    public static boolean submit(ItemDisplayContext context, MultiBufferSource buffers, int light) {
        Body drawn = body;
        if (drawn == null || !PlayerBodyRender.drawing(drawn.player())) {
            return false;
        }
        // The main-hand item is drawn in the hand context of the player's main arm.
        ItemDisplayContext main = drawn.player().getMainArm() == HumanoidArm.LEFT
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (context != main) {
            return false;
        }
        PoseStack pose = new PoseStack();
        pose.last().pose().set(drawn.pose());
        if (!GunReplay.submit(drawn.player(), pose, buffers, light, drawn.partialTick())) {
            return false;
        }
        if (drawn.player() instanceof AbstractClientPlayer player) {
            PlayerModel<?> model = drawn.model();
            RenderType skin = RenderType.entityTranslucent(player.getSkin().texture());
            for (ModelPart part : new ModelPart[] {model.leftArm, model.leftSleeve, model.rightArm, model.rightSleeve}) {
                boolean visible = part.visible;
                part.visible = (part != model.leftSleeve || player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE))
                        && (part != model.rightSleeve || player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE));
                part.render(pose, buffers.getBuffer(skin), light, OverlayTexture.NO_OVERLAY);
                part.visible = visible;
            }
        }
        return true;
    }
}
