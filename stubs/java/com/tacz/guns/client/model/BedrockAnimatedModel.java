/*
 * Stand-in for TaCZ's BedrockAnimatedModel (TaCZ is not served by any registry here): a bedrock
 * model that animations pose, whose animation transform is cleaned after each frame, and which
 * draws its root bones into a buffer.
 */
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.model.bedrock.ModelRendererWrapper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

public class BedrockAnimatedModel extends BedrockModel {
    /** Puts every bone's animated offset, extra turn and scale back to rest. */
    public void cleanAnimationTransform() {
        for (ModelRendererWrapper wrapper : modelMap.values()) {
            BedrockPart part = wrapper.getModelRenderer();
            part.offsetX = 0f;
            part.offsetY = 0f;
            part.offsetZ = 0f;
            part.additionalQuaternion.identity();
            part.xScale = 1f;
            part.yScale = 1f;
            part.zScale = 1f;
        }
    }

    /** The bones from a root down to the hip-fire view bone "idle_view"; empty without one. */
    public List<BedrockPart> getIdleSightPath() {
        return pathTo("idle_view");
    }

    /** Root-first chain of bones ending at the named bone; empty when there is none. */
    protected List<BedrockPart> pathTo(String name) {
        List<BedrockPart> path = new ArrayList<>();
        for (BedrockPart part = getNode(name); part != null; part = part.getParent()) {
            path.add(0, part);
        }
        return path;
    }

    public void render(PoseStack pose, ItemDisplayContext context, RenderType type, int light, int overlay,
                       MultiBufferSource buffers) {
        for (BedrockPart part : shouldRender) {
            part.render(pose, context, buffers.getBuffer(type), light, overlay, 1f, 1f, 1f, 1f, buffers);
        }
    }
}
