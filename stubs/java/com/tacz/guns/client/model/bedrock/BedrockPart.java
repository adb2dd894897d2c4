/*
 * Stand-in for TaCZ's BedrockPart (TaCZ is not served by any registry here): one bone of a bedrock
 * model that holds its pose, cubes and children and applies its pose to a PoseStack.
 */
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Quaternionf;

public class BedrockPart {
    public final String name;
    public final List<BedrockCube> cubes = new ArrayList<>();
    public final List<BedrockPart> children = new ArrayList<>();
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float offsetX, offsetY, offsetZ;
    public float xScale = 1f, yScale = 1f, zScale = 1f;
    public boolean visible = true;
    public Quaternionf additionalQuaternion = new Quaternionf();
    private BedrockPart parent;

    public BedrockPart(String name) {
        this.name = name;
    }

    public void addChild(BedrockPart child) {
        children.add(child);
        child.parent = this;
    }

    public BedrockPart getParent() {
        return parent;
    }

    /** Moves to the pivot (pixels to blocks) plus the offset, turns Z-Y-X, adds the extra turn, scales. */
    public void translateAndRotateAndScale(PoseStack pose) {
        pose.translate(x / 16f + offsetX, y / 16f + offsetY, z / 16f + offsetZ);
        if (xRot != 0f || yRot != 0f || zRot != 0f) {
            pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        pose.mulPose(additionalQuaternion);
        if (xScale != 1f || yScale != 1f || zScale != 1f) {
            pose.scale(xScale, yScale, zScale);
        }
    }

    /** Writes this part's own cubes, transformed by the pose, to the consumer. */
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        for (BedrockCube cube : cubes) {
            cube.compile(pose, consumer, light, overlay, red, green, blue, alpha);
        }
    }

    public void render(PoseStack pose, ItemDisplayContext context, VertexConsumer consumer, int light, int overlay,
                       float red, float green, float blue, float alpha, MultiBufferSource buffers) {
        if (!visible) {
            return;
        }
        pose.pushPose();
        translateAndRotateAndScale(pose);
        compile(pose.last(), consumer, light, overlay, red, green, blue, alpha);
        for (BedrockPart child : children) {
            child.render(pose, context, consumer, light, overlay, red, green, blue, alpha, buffers);
        }
        pose.popPose();
    }
}
