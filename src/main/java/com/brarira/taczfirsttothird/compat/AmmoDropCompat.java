/*
 * Tracks, per player, where a gun model's magazine and shell parts end up in the world, and hides
 * the magazine while a reload moves it. install picks the parts by name and wraps the magazine
 * parts' renderers; capture, called with the pose the gun was rendered with, updates each Hideable
 * and stores world positions in the static ACTIVE map keyed by player UUID. magazine and casing
 * read that map back only within 250 ms of a capture, and magazine also asks each Hideable to
 * hide. Hiding takes effect in the wrapped renderer on later draws, and clear and prune drop map
 * entries.
 */
package com.brarira.taczfirsttothird.compat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.FunctionalBedrockPart;
import com.tacz.guns.client.model.IFunctionalRenderer;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Optional integration with TACZAmmoDrop: records where a gun model's magazine and shell
 * parts appear in the world for each player, and hides the magazine parts while a dropped
 * copy is shown.
 */
public final class AmmoDropCompat {

    /** Whether TACZAmmoDrop is installed. */
    public static final boolean LOADED = ModList.get() != null && ModList.get().isLoaded("taczammodrop");

    /** Magazine part names across TACZ model conventions. */
    private static final String[] MAGAZINES = {"magazine", "mag", "magazine_1", "mag_and_bullet", "clip", "mag_standard",};

    /** A capture older than this is stale: ignore it. */
    private static final long FRESH_NS = 250_000_000;

    /**
     * Holds the latest capturing instance per player UUID; a new capture for the same player
     * replaces the entry, and entries leave only through clear or prune.
     */
    private static final Map<UUID, AmmoDropCompat> ACTIVE = new HashMap<>();

    /** Root-to-node path of the magazine part, or empty if there is none. */
    private final List<BedrockPart> magPath;

    /** The magazine part's visual center, in block units, in the part's frame. */
    private final Vector3f magCenter;

    /** Root-to-node path of the shell part, or empty if there is none. */
    private final List<BedrockPart> shellPath;

    /** The magazine parts that are hidden while a dropped copy is shown. */
    private final List<Hideable> hideables = new ArrayList<>();

    /** World positions of the magazine and the shell from the latest capture, or null. */
    private Vec3 magazine;
    private Vec3 shell;
    /**
     * System.nanoTime of the latest perspective capture, compared against FRESH_NS in fresh.
     */
    private long seen;

    private AmmoDropCompat(List<BedrockPart> magPath, Vector3f magCenter, List<BedrockPart> shellPath
    ) {
        this.magPath = magPath;
        this.magCenter = magCenter;
        this.shellPath = shellPath;
    }

    /**
     * Sets up tracking for {@code model}, or returns null if the mod is absent or the gun has
     * neither a magazine nor a shell part.
     */
    public static AmmoDropCompat install(BedrockGunModel model) {
        if (!LOADED) {
            return null;
        }
        BedrockPart mag = null;
        for (String name : MAGAZINES) {
            // Names are tried in MAGAZINES order and the first part found wins, so "magazine" is
            // preferred over "mag".
            mag = model.getNode(name);
            if (mag != null) {
                break;
            }
        }
        BedrockPart shell = model.getNode("shell");
        if (shell == null) {
            shell = model.getNode("shell_0");
        }
        if (mag == null && shell == null) {
            return null;
        }
        // path(null) yields an empty list, which capture reads as no such part; the center is
        // computed only for a real magazine, otherwise the origin is used.
        AmmoDropCompat compat = new AmmoDropCompat(path(mag), mag == null ? new Vector3f() : center(mag), path(shell)
        );
        // The magazine, plus "additional_magazine" on guns whose magazine is named "magazine",
        // can be hidden; only functional parts get wrapped.
        if (mag != null) {
            compat.hideable(mag);
            BedrockPart extra = "magazine".equals(mag.name) ? model.getNode("additional_magazine") : null;
            if (extra != null) {
                compat.hideable(extra);
            }
        }
        return compat;
    }

    /**
     * Updates the hideable parts and records where the magazine and shell appear in the world
     * this frame, given the pose the gun model was rendered with.
     */
    public void capture(Player player, Matrix4f renderPose) {
        boolean reloading = IGunOperator.fromLivingEntity(player).getSynReloadState().getStateType().isReloading();
        long now = System.nanoTime();
        // Hideables are updated before the projection check, so home positions and reload tracking
        // continue even on renders that record no world position.
        for (Hideable h : hideables) {
            h.update(reloading, now);
        }
        // A perspective projection has m33 = 0; any other value is taken as orthographic.
        if (RenderSystem.getProjectionMatrix().m33() != 0.0f) {
            // An orthographic projection (GUI rendering) says nothing about the player's
            // position in the world: record nothing.
            return;
        }
        // Model-view times render pose maps the gun's model root into view space; each part's
        // chain is multiplied on its right to reach that part's frame.
        Matrix4f toView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(renderPose);

        // View-space offsets are rotated into world space by the camera and added to its position.
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Yaw and pitch in degrees become radians through π/180; rotating by 180 - yRot about Y
        // and then by -xRot about X turns a view-space offset into a world-space direction.
        Quaternionf viewToWorld = new Quaternionf().rotationY((180f - camera.getYRot()) * ((float) Math.PI / 180f)).rotateX(-camera.getXRot() * ((float) Math.PI / 180f)
        );
        Vec3 cam = camera.getPosition();
        // toView is copied before each mul because JOML's mul changes the matrix it is called on;
        // the magazine uses its volume-weighted center, the shell its origin.
        this.magazine = magPath.isEmpty() ? null : world(new Matrix4f(toView).mul(chain(magPath)), magCenter, viewToWorld, cam);
        this.shell = shellPath.isEmpty() ? null : world(new Matrix4f(toView).mul(chain(shellPath)), new Vector3f(), viewToWorld, cam);
        this.seen = now;
        // Registering here is what lets magazine and casing answer for this player; renders that
        // returned early above leave the earlier entry and its time untouched.
        ACTIVE.put(player.getUUID(), this);
    }

    /**
     * The world position of the rendered magazine from a fresh capture for {@code entity}, or
     * {@code null}. Asking for it lets the magazine parts hide while the dropped copy is shown.
     */
    public static Vec3 magazine(Entity entity) {
        AmmoDropCompat compat = fresh(entity);
        if (compat == null || compat.magazine == null) {
            return null;
        }
        long now = System.nanoTime();
        // Each query that finds a magazine position gives every Hideable the chance to hide;
        // release itself decides whether the part has moved the right way.
        for (Hideable h : compat.hideables) {
            h.release(now);
        }

        return compat.magazine;
    }

    /** The world position of the shell from a fresh capture, or {@code null}. */
    public static Vec3 casing(Entity entity) {
        AmmoDropCompat compat = fresh(entity);
        if (compat == null || compat.shell == null) {
            return null;
        }
        return compat.shell;
    }

    public static void clear() {
        ACTIVE.clear();
    }

    /** Drops entries for players no longer in the level, or all of them when there is no level. */
    public static void prune(Minecraft client) {
        if (client.level == null) {
            ACTIVE.clear();
        } else {
            ACTIVE.keySet().removeIf(id -> client.level.getPlayerByUUID(id) == null);
        }
    }

    private static AmmoDropCompat fresh(Entity entity) {
        // Server-side and null entities get no answer, since positions are only captured while the
        // client renders.
        if (entity == null || !entity.level().isClientSide()) {
            return null;
        }
        AmmoDropCompat compat = ACTIVE.get(entity.getUUID());
        // Stale once 250 ms or more have passed since seen: a capture 100 ms old is returned, one
        // 250 ms old is not.
        return compat == null || System.nanoTime() - compat.seen >= FRESH_NS ? null : compat;
    }

    /**
     * {@code local}, taken to view space through {@code toView}, then rotated into world space
     * and added to the camera position. Null when the result is non-finite or more than 64
     * blocks away.
     */
    private static Vec3 world(Matrix4f toView, Vector3f local, Quaternionf viewToWorld, Vec3 cam) {
        // A copy of local is transformed, because transformPosition writes into its argument and
        // magCenter must stay unchanged across frames.
        Vector3f view = toView.transformPosition(new Vector3f(local));
        if (!Float.isFinite(view.x) || !Float.isFinite(view.y) || !Float.isFinite(view.z)
                || view.lengthSquared() > 4096) {
            return null;
        }
        Vector3f offset = viewToWorld.transform(view);
        return new Vec3(cam.x + offset.x, cam.y + offset.y, cam.z + offset.z);
    }

    /** Registers a functional part as a hideable magazine part. */
    private void hideable(BedrockPart part) {
        // Parts that are not FunctionalBedrockPart cannot have their renderer replaced and are
        // left out, so they are never hidden.
        if (part instanceof FunctionalBedrockPart functional) {
            Hideable h = new Hideable(path(part));
            this.hideables.add(h);
            h.wrap(functional);
        }
    }

    private static List<BedrockPart> path(BedrockPart part) {
        List<BedrockPart> path = new ArrayList<>();
        // Walks parent links to the root, inserting at the front so the list runs root first, the
        // order chain needs to compose transforms; a null part gives an empty list.
        for (BedrockPart p = part; p != null; p = p.getParent()) {
            path.add(0, p);
        }
        return List.copyOf(path);
    }

    /**
     * Cube-volume-weighted centroid of the part and its children, in block units relative to
     * the part's origin. Bedrock cube values are model pixels: {@code / 16} to block units.
     */
    private static Vector3f center(BedrockPart part) {
        Vector3f sum = new Vector3f();
        float[] weight = new float[1];
        addCubes(part, new Vector3f(), sum, weight, 0);
        // With no cube weight the sum stays zero, so the part's own origin is returned instead of
        // dividing by zero.
        return weight[0] > 0 ? sum.div(weight[0]) : sum;
    }

    private static void addCubes(BedrockPart part, Vector3f offset, Vector3f sum, float[] weight,
                                 int depth) {
        for (var cube : part.cubes) {
            if (cube instanceof BedrockCubeBox box) {
                // Volume in cubic pixels; only the ratios matter for the weighting.
                float volume = Math.max(0.001f, (box.maxX - box.minX) * (box.maxY - box.minY) * (box.maxZ - box.minZ));
                // (min + max) / 32 is the cube midpoint in blocks: a cube from (0, 0, 0) to (2, 4,
                // 2) has volume 16 and center (0.0625, 0.125, 0.0625).
                sum.add((offset.x + (box.minX + box.maxX) / 32f) * volume, (offset.y + (box.minY + box.maxY) / 32f) * volume,
                        (offset.z + (box.minZ + box.maxZ) / 32f) * volume
                );
                weight[0] += volume;
            }
        }
        if (depth < 4) { // children are followed at most four levels down
            for (var child : part.children) {
                // Child offsets add only the child's x, y and z divided by 16, so a child's
                // rotation and scale do not enter the center.
                addCubes(
                        child, new Vector3f(offset).add(child.x / 16f, child.y / 16f, child.z / 16f),
                        sum, weight, depth + 1
                );
            }
        }
    }

    /** Composes each part's translate, rotate and scale along the path into one matrix. */
    private static Matrix4f chain(List<BedrockPart> path) {
        PoseStack stack = new PoseStack();
        for (BedrockPart part : path) {
            part.translateAndRotateAndScale(stack);
        }
        // The pose is copied out so callers can multiply onto the result freely.
        return new Matrix4f(stack.last().pose());
    }

    /**
     * A magazine part whose home position is recorded while the gun isn't reloading, and which
     * can be hidden during a reload while it moves away from home.
     */
    private static final class Hideable {
        // Falling this far below the peak distance counts as coming back.
        private static final float RETURN = 0.2f;

        /** Root-to-node path of the part. */
        private final List<BedrockPart> path;
        private final Vector3f home = new Vector3f();
        private boolean homeSet;
        private float distance;
        private float previous;
        private float peak;
        private long hiddenSince;
        private boolean hidden;

        Hideable(List<BedrockPart> path) {
            this.path = path;
        }

        /**
         * Tracks the part's distance from home; shows the part again once the distance falls
         * {@link #RETURN} below its peak or it has been hidden for more than eight seconds.
         */
        void update(boolean reloading, long now) {
            // The part's origin in the model root frame, from the composed chain alone; the camera
            // and render pose are not involved, so the player moving does not count as the
            // magazine moving.
            Vector3f position = chain(path).getTranslation(new Vector3f());
            if (!reloading) {
                // While not reloading, home follows the part every frame and any hiding ends, so
                // only movement during a reload counts.
                this.home.set(position);
                this.homeSet = true;
                this.hidden = false;
            }
            this.previous = this.distance;
            // distance stays 0 until a home has been recorded, which keeps release from hiding
            // before that.
            this.distance = this.homeSet ? position.distance(this.home) : 0;
            if (this.hidden) {
                this.peak = Math.max(this.peak, this.distance);
                // With a peak of 0.5 the part shows again once distance drops below 0.3;
                // 8_000_000_000 ns is eight seconds after the latest release.
                if (this.distance < this.peak - RETURN || now - this.hiddenSince > 8_000_000_000L) {
                    this.hidden = false;
                }
            }
        }

        /** Hides the part if it has moved away from home, but not too far, and isn't moving back. */
        void release(long now) {
            // Each passing call resets hiddenSince and peak, so repeated queries during an outward
            // move restart the eight-second limit; previous 0.30 with distance 0.31 passes, while
            // 0.29 fails as moving back by more than 0.001.
            if (this.homeSet && this.distance > 0.05f && this.distance < 0.9f && this.distance >= this.previous - 0.001f) {
                this.hidden = true;
                this.hiddenSince = now;
                this.peak = this.distance;
            }
        }

        /**
         * Wraps the part's functional renderer so it draws nothing while hidden; otherwise it
         * delegates to any earlier renderer, or draws the part and its children itself.
         */
        void wrap(FunctionalBedrockPart part) {
            // The earlier factory is captured so this wrapper composes with whatever renderer was
            // set before, including an earlier wrap of the same part.
            Function<BedrockPart, IFunctionalRenderer> previous = part.functionalRenderer;
            part.functionalRenderer = self -> {
                IFunctionalRenderer inner = previous == null ? null : previous.apply(self);
                return new IFunctionalRenderer() {
                    @Override
                    public void render(PoseStack pose, VertexConsumer consumer,
                                       ItemDisplayContext context, int light, int overlay) {
                        // The five-argument form forwards with no buffer source, so hiding and
                        // delegation are handled in one place.
                        render(pose, consumer, context, light, overlay, null);
                    }

                    @Override
                    public void render(PoseStack pose, VertexConsumer consumer,
                                       ItemDisplayContext context, int light, int overlay,
                                       MultiBufferSource buffers) {
                        // hidden is read at draw time, so an update or release between frames
                        // takes effect on the next draw.
                        if (Hideable.this.hidden) {
                            return;
                        }
                        if (inner != null) {
                            // Pass the buffer source on when there is one.
                            if (buffers != null) {
                                inner.render(pose, consumer, context, light, overlay, buffers);
                            } else {
                                inner.render(pose, consumer, context, light, overlay);
                            }
                        } else if (self.visible) {
                            // Without an earlier renderer the part, if visible, draws its own
                            // cubes with all color factors at 1 and then renders each child with
                            // the same pose and buffers.
                            self.compile(pose.last(), consumer, light, overlay, 1, 1, 1, 1);
                            for (BedrockPart child : self.children) {
                                child.render(pose, context, consumer, light, overlay, 1, 1, 1, 1, buffers
                                );
                            }
                        }
                    }
                };
            };
        }
    }
}
