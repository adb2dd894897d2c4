/*
 * Builds an anchor matrix from TaCZ positioning-node inverses and multiplies it into the top pose
 * of the stack. Below 0.001 progress, or when the model has no aimed sight, the idle sight path is
 * used alone. Otherwise the matrix is a lerp from the idle sight toward the iron sight or scope
 * path. The multiply happens 1.5 units above the current origin, so the anchor acts about that
 * offset point.
 */
package com.brarira.taczfirsttothird.client.anim;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.BedrockAnimatedModel;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer;
import com.tacz.guns.util.math.MathUtil;

import java.util.List;

import org.joml.Matrix4f;

/**
 * Blends the gun's positioning from the idle sight node to the aimed sight node by aiming
 * progress.
 */
public final class SightAnchor {
    private static final float VIEW_DROP = 1.5F;

    private SightAnchor() {
    }

    public static void apply(PoseStack stack, BedrockAnimatedModel model, float aimingProgress) {
        // This translate and its reverse after the multiply move the anchor's pivot by VIEW_DROP.
        // Dropping either one would leave the gun displaced.
        stack.translate(0.0F, VIEW_DROP, 0.0F);
        stack.last().pose().mul(anchor(model, aimingProgress));
        stack.translate(0.0F, -VIEW_DROP, 0.0F);
    }

    private static Matrix4f anchor(BedrockAnimatedModel model, float aimingProgress) {
        Matrix4f hip = AnimateGeoItemRenderer.getPositioningNodeInverse(model.getIdleSightPath());
        // Non-finite progress counts as hip fire; progress is capped at 1.
        float aimingProgressClamped = Float.isFinite(aimingProgress) ? Math.min(1.0F, aimingProgress) : 0.0F;
        List<BedrockPart> aimPath = aimingProgressClamped > 0.001F ? aimedSight(model) : null;
        if (aimPath == null) {
            return hip;
        }
        Matrix4f out = new Matrix4f(hip);
        // out starts as a copy of hip and is overwritten by the blend. For example, progress 0.5
        // lands halfway between the idle and aimed node inverses.
        MathUtil.applyMatrixLerp(hip, AnimateGeoItemRenderer.getPositioningNodeInverse(aimPath), out, aimingProgressClamped);
        return out;
    }

    /** The iron sight path, falling back to the scope path; null when neither exists. */
    private static List<BedrockPart> aimedSight(BedrockAnimatedModel model) {
        // Only BedrockGunModel exposes sight paths, so other animated models always stay at the
        // idle sight.
        if (!(model instanceof BedrockGunModel gunModel)) {
            return null;
        }
        List<BedrockPart> path = gunModel.getIronSightPath();
        if (path == null || path.isEmpty()) {
            path = gunModel.getScopePosPath();
        }
        return (path == null || path.isEmpty()) ? null : path;
    }
}
