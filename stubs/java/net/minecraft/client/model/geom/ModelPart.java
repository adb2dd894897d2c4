/*
 * Stand-in for Minecraft's ModelPart (the game is not served by any registry here): a part of an
 * entity model that holds its pose, its rest pose, its cubes and its named children.
 */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1f, yScale = 1f, zScale = 1f;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot);
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = 1f;
        yScale = 1f;
        zScale = 1f;
    }

    public void copyFrom(ModelPart other) {
        x = other.x;
        y = other.y;
        z = other.z;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new java.util.NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0f || yRot != 0f || zRot != 0f) {
            pose.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1f || yScale != 1f || zScale != 1f) {
            pose.scale(xScale, yScale, zScale);
        }
    }

    /** Draws this part's cubes and its children at their pose, when visible. */
    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        if (!visible) {
            return;
        }
        pose.pushPose();
        translateAndRotate(pose);
        for (Cube cube : cubes) {
            cube.compile(pose.last(), consumer, light, overlay, -1);
        }
        children.values().forEach(child -> child.render(pose, consumer, light, overlay));
        pose.popPose();
    }

    /** Walks this part and its children, handing each cube to the visitor with its path of names. */
    public void visit(PoseStack pose, Visitor visitor) {
        visit(pose, visitor, "");
    }

    private void visit(PoseStack pose, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        pose.pushPose();
        translateAndRotate(pose);
        for (int i = 0; i < cubes.size(); i++) {
            visitor.visit(pose.last(), path, i, cubes.get(i));
        }
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(pose, visitor, prefix + name));
        pose.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box in pixels whose six faces are written as quads with their uv on the texture. */
    public static final class Cube {
        private final float minX, minY, minZ, maxX, maxY, maxZ;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            float[][] faces = {
                    {minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, 0, 0, -1},
                    {minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, minY, maxZ, 0, 0, 1},
                    {minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, minX, minY, maxZ, -1, 0, 0},
                    {maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, 1, 0, 0},
                    {minX, minY, minZ, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, 0, -1, 0},
                    {minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ, 0, 1, 0},
            };
            for (float[] f : faces) {
                Vector3f normal = pose.normal().transform(new Vector3f(f[12], f[13], f[14]));
                for (int c = 0; c < 4; c++) {
                    // Texture coordinates are taken from each corner's own position in pixels
                    // divided by 64, unlike Minecraft, where each face's uv comes from the texture
                    // offset the cube was built with.
                    Vector3f at = pose.pose().transformPosition(new Vector3f(f[c * 3], f[c * 3 + 1], f[c * 3 + 2]).div(16f));
                    consumer.addVertex(at.x, at.y, at.z, color, f[c * 3] / 64f, f[c * 3 + 1] / 64f, overlay, light,
                            normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
