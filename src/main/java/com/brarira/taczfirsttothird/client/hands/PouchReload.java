/*
 * Sends the support hand to a belt pouch during a tactical reload while the first-person animation
 * has taken that hand out of view: hidden, or outside the view cone of the gun's hip sight, where
 * the first-person camera sits. The pouch is a point on the rig's torso, set by the reload.pouch
 * settings; only the hand's position moves, its turn is kept.
 */
package com.brarira.taczfirsttothird.client.hands;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczfirsttothird.config.FirstToThirdConfig;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Puts the support hand at the belt pouch while a tactical reload has it out of view. */
public final class PouchReload {
    /** Half the first-person view's height and width, as tangents (about 35 and 50 degrees). */
    private static final float VIEW_UP = 0.7f;
    private static final float VIEW_SIDE = 1.2f;

    private final BedrockGunModel model;
    private final List<BedrockPart> hand;
    private final HandRig rig;
    private boolean away;

    private PouchReload(BedrockGunModel model, List<BedrockPart> hand, HandRig rig) {
        this.model = model;
        this.hand = hand;
        this.rig = rig;
    }

    /** Null when the model has no left grip bone. */
    public static PouchReload install(BedrockGunModel model, String left, String right, HandRig rig) {
        BedrockPart grip = model == null || left == null ? null : model.getNode(left);
        if (grip == null || rig == null) {
            return null;
        }
        List<BedrockPart> path = new ArrayList<>();
        for (BedrockPart part = grip; part != null; part = part.getParent()) {
            path.add(0, part);
        }
        return new PouchReload(model, path, rig);
    }

    /** Decides, from the posed bones, whether the hand goes to the pouch this frame. */
    public void update(Matrix4f gun, Player player) {
        away = FirstToThirdConfig.reloadPouch()
                && player != null
                && IGunOperator.fromLivingEntity(player).getSynReloadState().getStateType()
                        == ReloadState.StateType.TACTICAL_RELOAD_FEEDING
                && outOfView();
    }

    /** Moves the left hand's grip transform to the pouch when the hand is away. */
    public void shiftHand(Matrix4f hand) {
        if (!away) {
            return;
        }
        Vector3f pouch = rig.body.transformPosition(new Vector3f(
                FirstToThirdConfig.pouchX(), FirstToThirdConfig.pouchY(), FirstToThirdConfig.pouchZ()));
        hand.setTranslation(rig.root.transformPosition(pouch));
    }

    private boolean outOfView() {
        PoseStack view = new PoseStack();
        // The first-person camera's frame: the view's 1.5-block lift and half turn, then the hip
        // sight's positioning, as the gun is placed on the head.
        view.last().pose().translate(0f, 1.5f, 0f).rotateZ((float) Math.PI)
                .mul(AnimateGeoItemRenderer.getPositioningNodeInverse(model.getIdleSightPath()));
        for (BedrockPart part : hand) {
            if (!part.visible || part.xScale == 0f || part.yScale == 0f || part.zScale == 0f) {
                return true;
            }
            part.translateAndRotateAndScale(view);
        }
        Vector3f at = view.last().pose().getTranslation(new Vector3f());
        float ahead = -at.z;
        return !(ahead > 0f && Math.abs(at.y) <= ahead * VIEW_UP && Math.abs(at.x) <= ahead * VIEW_SIDE);
    }
}
