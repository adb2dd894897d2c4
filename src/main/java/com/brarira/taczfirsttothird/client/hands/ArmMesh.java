/*
 * Builds cut-up arm geometry for first-person hands from Minecraft's player model. of bakes the
 * slim or wide player mesh, and arm turns each limb and sleeve part into quads by compiling its
 * cubes through Recorder, which groups each run of four vertices into one Face in pixel units. cut
 * then clips those faces at the elbow plane into an upper and a forearm piece, shifted so that y =
 * TOP and y = ELBOW both land at y = 0. The Arm records hold unmodifiable lists built once per of
 * call.
 */
package com.brarira.taczfirsttothird.client.hands;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

import org.joml.Vector3f;

/**
 * Minecraft's arm geometry, read from {@link PlayerModel#createMesh} for the slim or wide
 * arms. Each arm and its sleeve are split at the elbow into an upper and a forearm piece.
 */
public final class ArmMesh {

    /** A quad's corners plus its normal. */
    public record Face(List<Corner> corners, Vector3f normal) {
    }

    /** One quad corner: a position in pixels and its texture uv. */
    public record Corner(float x, float y, float z, float u, float v) {
        /**
         * Interpolates position and uv together, so a corner made on the cut line keeps the
         * texture coordinate that lies there; t = 0 gives this corner and t = 1 gives other.
         */
        Corner towards(Corner other, float t) {
            return new Corner(
                    x + (other.x - x) * t,
                    y + (other.y - y) * t,
                    z + (other.z - z) * t,
                    u + (other.u - u) * t,
                    v + (other.v - v) * t);
        }

        /** This corner moved along y by {@code dy}. */
        Corner shifted(float dy) {
            return new Corner(x, y + dy, z, u, v);
        }
    }

    /**
     * Elbow plane height in model pixels; corners exactly at y = 4 count as inside both pieces, as
     * inSide shows.
     */
    private static final float ELBOW = 4.0f;
    /**
     * The upper piece is shifted by -TOP = +2, so a corner at y = -2 ends at y = 0, the same
     * height the forearm's elbow corners reach after their -4 shift.
     */
    private static final float TOP = -2.0f;

    /** One arm, split at the elbow: {upper-arm, forearm} skin and the {upper, forearm} sleeve. */
    public record Arm(PartPose pivot, List<Face> upper, List<Face> lower,
            List<Face> sleeveUpper, List<Face> sleeveLower) {
    }

    public final Arm left;
    public final Arm right;

    private ArmMesh(Arm left, Arm right) {
        this.left = left;
        this.right = right;
    }

    /** Bakes the arm geometry for the given model type. */
    public static ArmMesh of(boolean slim) {
        // Baked with no cube inflation on a 64 by 64 texture, so the compiled uv values are
        // fractions of that texture size.
        var root = LayerDefinition.create(
                PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64).bakeRoot();
        return new ArmMesh(
                arm(root.getChild("left_arm"), root.getChild("left_sleeve")),
                arm(root.getChild("right_arm"), root.getChild("right_sleeve")));
    }

    /** The arm for one side. */
    public Arm side(boolean right) {
        return right ? this.right : left;
    }

    private static Arm arm(ModelPart limb, ModelPart sleeve) {
        var baseFaces = new ArrayList<Face>();
        // Only cubes reached with an empty child path, the limb's own cubes, are taken; children
        // of the limb are skipped, while the sleeve below keeps every cube it visits.
        limb.visit(new PoseStack(), (pose, path, index, cube) -> {
            if (path.isEmpty()) {
                baseFaces.addAll(faces(cube));
            }
        });

        var sleeveFaces = new ArrayList<Face>();
        sleeve.visit(new PoseStack(), (pose, path, index, cube) -> sleeveFaces.addAll(faces(cube)));

        // Both cut calls read the same face lists and build new corners, so the upper and forearm
        // pieces share no mutable corner state.
        return new Arm(
                limb.getInitialPose(),
                cut(baseFaces, true),
                cut(baseFaces, false),
                cut(sleeveFaces, true),
                cut(sleeveFaces, false));
    }

    /** Captures a cube's quads with positions in pixels. */
    private static List<Face> faces(ModelPart.Cube cube) {
        var recorder = new Recorder();
        // Identity pose keeps corners in the part's local frame; the light, overlay and color
        // arguments are ignored by Recorder, which keeps only position, uv and normal.
        cube.compile(new PoseStack().last(), recorder, 0, 0, -1);
        return recorder.faces;
    }

    /**
     * Clips faces at the elbow plane (y = {@link #ELBOW}), keeping the chosen side
     * ({@code upper} or forearm), and shifts what is kept along y: the upper piece by
     * {@code -TOP}, the forearm by {@code -ELBOW}. Faces left with fewer than three corners
     * are dropped.
     */
    private static List<Face> cut(List<Face> faces, boolean upper) {
        var out = new ArrayList<Face>();
        float dy = upper ? -TOP : -ELBOW;
        for (Face face : faces) {
            var verts = face.corners();
            var kept = new ArrayList<Corner>();
            // One pass of polygon clipping against a single plane: each edge from current to next
            // emits current when it is inside, plus the crossing point when the edge changes side,
            // so corner order and winding are kept.
            for (int i = 0; i < verts.size(); i++) {
                Corner current = verts.get(i);
                Corner next = verts.get((i + 1) % verts.size());
                boolean currentIn = inSide(current, upper);
                boolean nextIn = inSide(next, upper);
                if (currentIn) {
                    kept.add(current.shifted(dy));
                }
                if (currentIn != nextIn) {
                    // The two ends lie on opposite sides, so their y values differ and t falls in
                    // [0, 1]; an edge from y = 2 to y = 10 crosses at t = (4 - 2) / 8 = 0.25,
                    // giving a corner at y = 4 before its shift.
                    float t = (ELBOW - current.y()) / (next.y() - current.y());
                    kept.add(current.towards(next, t).shifted(dy));
                }
            }
            // A face wholly on the other side keeps no corners and is dropped; a quad cut across
            // keeps four corners, and one cut near a corner can keep three or five.
            if (kept.size() >= 3) {
                out.add(new Face(List.copyOf(kept), face.normal()));
            }
        }
        return List.copyOf(out);
    }

    private static boolean inSide(Corner corner, boolean upper) {
        return upper ? corner.y() <= ELBOW : corner.y() >= ELBOW;
    }

    /** Collects the four corners of each quad the cube compiles. */
    private static final class Recorder implements VertexConsumer {
        final List<Face> faces = new ArrayList<>();
        private final List<Corner> open = new ArrayList<>(4);

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                int overlayUv, int lightUv, float nx, float ny, float nz) {
            // Block units → pixels; uv passes through unchanged.
            open.add(new Corner(x * 16f, y * 16f, z * 16f, u, v));
            // Every fourth vertex closes one quad, and the normal passed with it is stored for the
            // whole face before the buffer is reset.
            if (open.size() == 4) {
                faces.add(new Face(List.copyOf(open), new Vector3f(nx, ny, nz)));
                open.clear();
            }
        }

        /**
         * These chained-call overloads record nothing; only the single-call addVertex above is
         * captured.
         */
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
