/*
 * Measures how deep a gun model reaches into a box around the torso and returns the shift that
 * would clear it. push moves the gun matrix into the torso part's frame in pixel units and walks
 * every visible model part and cube through a PoseStack. Depth clips each cube edge against the
 * box, whose front face is pushed forward by the configured room. The deepest overlap behind that
 * front becomes a push in blocks along the torso's -Z, turned back by the torso's rotation.
 */
package com.brarira.taczfirsttothird.client.hands;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczfirsttothird.config.FirstToThirdConfig;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Works out how far the gun must move so it doesn't sink into the torso. */
public final class GunClear {
    /**
     * Torso box in pixels: x within ±4, y from 0 to 12, z within ±2 before the front is extended.
     */
    private static final float HALF_WIDTH = 4f;
    private static final float HEIGHT = 12f;
    private static final float HALF_DEPTH = 2f;

    private GunClear() {}

    /** Push along the torso's -Z, or null when there is nothing to push. */
    public static Vector3f push(Matrix4f gun, BedrockModel model, ModelPart body) {
        float room = FirstToThirdConfig.gunTorsoClear();
        // A negative room turns the check off.
        if (room < 0f || gun == null || model == null || model.getShouldRender() == null) {
            return null;
        }

        // Without a body part, the torso frame is the identity.
        Vector3f bodyAt = body == null ? new Vector3f() : new Vector3f(body.x, body.y, body.z);
        Quaternionf bodyRot = body == null ? new Quaternionf()
                : new Quaternionf().rotationZYX(body.zRot, body.yRot, body.xRot);

        // Read right to left: the gun is scaled by 16 into pixels, moved by minus the torso pivot,
        // then unrotated, which undoes the torso's own translate-then-rotate.
        Matrix4f local = new Matrix4f()
                .rotation(new Quaternionf(bodyRot).invert())
                .translate(new Vector3f(bodyAt).negate())
                .scale(16f)
                .mul(gun);

        // front extends the box forward by room blocks; e.g. room 0.0625 gives front -3.
        Depth depth = new Depth(-HALF_DEPTH - room * 16f);
        PoseStack walk = new PoseStack();
        walk.last().pose().set(local);
        for (BedrockPart part : model.getShouldRender()) {
            walk(part, walk, depth);
        }

        if (!(depth.max > 1.0e-3f) || !Float.isFinite(depth.max)) {
            return null;
        }
        // E.g. an edge reaching z 0 with front -3 gives max 3, which is a push of 0.1875 blocks.
        return bodyRot.transform(new Vector3f(0f, 0f, -depth.max / 16f));
    }

    private static void walk(BedrockPart part, PoseStack walk, Depth depth) {
        // A hidden part skips its whole subtree.
        if (part == null || !part.visible) return;

        walk.pushPose();
        try {
            part.translateAndRotateAndScale(walk);
            Matrix4f at = walk.last().pose();
            for (BedrockCube cube : part.cubes) {
                if (cube instanceof BedrockCubeBox box) {
                    depth.cube(at, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
                } else if (cube instanceof BedrockCubePerFace face) {
                    depth.cube(at, face.minX, face.minY, face.minZ, face.maxX, face.maxY, face.maxZ);
                }
            }
            for (BedrockPart child : part.children) {
                walk(child, walk, depth);
            }
        } finally {
            // Popping in finally restores the stack for the next sibling even if a part's
            // transform throws.
            walk.popPose();
        }
    }

    private static final class Depth {
        private final float front;
        /**
         * The corners are reused for every cube; max starts at 0 and only grows over the whole
         * walk.
         */
        private final Vector3f[] corners = new Vector3f[8];
        private float max;

        Depth(float front) {
            this.front = front;
            for (int i = 0; i < 8; i++) {
                corners[i] = new Vector3f();
            }
        }

        // Clip each edge of the cube to the torso box, then keep the deepest part still inside it.
        void cube(Matrix4f at, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i pick the max x, y and z; cube bounds are divided by 16
                // before the part matrix is applied.
                at.transformPosition(corners[i].set(
                        (i & 1) == 0 ? minX : maxX,
                        (i & 2) == 0 ? minY : maxY,
                        (i & 4) == 0 ? minZ : maxZ
                ).div(16f));
            }
            for (int i = 0; i < 8; i++) {
                // Pairing each corner with the one that differs in a single unset bit visits each
                // of the 12 edges once.
                for (int bit = 1; bit < 8; bit <<= 1) {
                    if ((i & bit) != 0) continue;
                    edge(corners[i], corners[i | bit]);
                }
            }
        }

        private void edge(Vector3f a, Vector3f b) {
            // t holds the kept span of the edge as parameters in 0..1, narrowed by each axis in
            // turn.
            float[] t = {0f, 1f};
            if (!clip(a.x, b.x, -HALF_WIDTH, HALF_WIDTH, t)
                    || !clip(a.y, b.y, 0f, HEIGHT, t)
                    || !clip(a.z, b.z, front, HALF_DEPTH, t)) return;
            float dz = b.z - a.z;
            // z is linear along the edge, so its deepest point is one of the two clipped ends.
            float z = Math.max(a.z + dz * t[0], a.z + dz * t[1]);
            max = Math.max(max, z - front);
        }

        private static boolean clip(float a, float b, float lo, float hi, float[] t) {
            float d = b - a;
            // An edge parallel to this slab is kept whole if it lies inside the slab and dropped
            // otherwise.
            if (Math.abs(d) < 1.0e-6f) {
                return a >= lo && a <= hi;
            }
            float t0 = (lo - a) / d;
            float t1 = (hi - a) / d;
            // Swapping handles edges that run toward lower values.
            if (t0 > t1) {
                float t2 = t0;
                t0 = t1;
                t1 = t2;
            }
            t[0] = Math.max(t[0], t0);
            t[1] = Math.min(t[1], t1);
            return t[0] <= t[1];
        }
    }
}
