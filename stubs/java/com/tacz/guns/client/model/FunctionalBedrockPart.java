/*
 * Stand-in for TaCZ's FunctionalBedrockPart (TaCZ is not served by any registry here): a bone whose
 * drawing a renderer factory may take over.
 */
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.function.Function;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;

public class FunctionalBedrockPart extends BedrockPart {
    public Function<BedrockPart, IFunctionalRenderer> functionalRenderer;
    /** Where this bone was last drawn, for the host to inspect. */
    public final Matrix4f lastRender = new Matrix4f();

    public FunctionalBedrockPart(String name) {
        super(name);
    }

    @Override
    public void render(PoseStack pose, ItemDisplayContext context, VertexConsumer consumer, int light, int overlay,
                       float red, float green, float blue, float alpha, MultiBufferSource buffers) {
        IFunctionalRenderer renderer = functionalRenderer == null ? null : functionalRenderer.apply(this);
        if (renderer == null) {
            super.render(pose, context, consumer, light, overlay, red, green, blue, alpha, buffers);
            return;
        }
        pose.pushPose();
        translateAndRotateAndScale(pose);
        lastRender.set(pose.last().pose());
        renderer.render(pose, consumer, context, light, overlay, buffers);
        pose.popPose();
    }
}
