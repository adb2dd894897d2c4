/*
 * Tracks where a gun model's magazine and shell parts sit in world space during rendering, and
 * serves those positions and estimated velocities to the ejection mods. install resolves the parts
 * once per model; capture must then run each render frame to record a sample and register the
 * instance in a static map keyed by player UUID. The static queries read that map but only on the
 * client side and only when the player's newest sample is under 250 ms old. Asking for the
 * magazine position also hides the gun's own magazine through wrapped renderers until the part
 * moves back or 8 seconds pass.
 */
package com.brarira.taczfirsttothird.compat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.FunctionalBedrockPart;
import com.tacz.guns.client.model.IFunctionalRenderer;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.pojo.display.gun.ShellEjection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Supplies world positions and velocities of a gun's magazine and shell parts to the
 * ejection mods when one of them is loaded, and hides the gun's own magazine while the
 * dropped copy is in flight.
 */
public final class EjectCompat {

    /**
     * Evaluated once when the class loads; when false, install returns null, so nothing is ever
     * captured or registered.
     */
    public static final boolean LOADED = ModList.get() != null
            && (ModList.get().isLoaded("taczeject") || ModList.get().isLoaded("taczammodrop"));

    /**
     * Tried in this order; the first name the model actually has wins.
     */
    private static final String[] MAGAZINES =
            {"magazine", "mag", "magazine_1", "mag_and_bullet", "clip", "mag_standard"};

    /**
     * Queries ignore a player whose newest sample is 0.25 s old or older.
     */
    private static final long FRESH_NS = 250_000_000L;
    /**
     * before() picks the oldest usable sample no more than 80 ms older than the newest one as the
     * velocity baseline.
     */
    private static final long VELOCITY_WINDOW_NS = 80_000_000L;
    /**
     * Samples older than 0.3 s are dropped, though at least two are always kept.
     */
    private static final long HISTORY_NS = 300_000_000L;
    /**
     * The hand's throw relative to the player is halved and then capped at 0.2 blocks per tick.
     */
    private static final double THROW_SCALE = 0.5;
    private static final double MAX_THROW = 0.2;

    /**
     * Latest captured instance per player, filled by capture and emptied by clear and prune.
     */
    private static final Map<UUID, EjectCompat> ACTIVE = new HashMap<>();

    private final List<BedrockPart> magPath;
    private final Vector3f magCenter;
    private final List<BedrockPart> shellPath;
    private final Vector3f shellThrow;
    /**
     * Parts whose rendering is suppressed while a dropped copy of the magazine is out.
     */
    private final List<Hideable> hideables = new ArrayList<>();
    /**
     * Ordered oldest first; the tail is always the same object as last.
     */
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private Sample last;

    /**
     * Either path may be empty when that part was not found, which makes capture skip it.
     */
    private EjectCompat(List<BedrockPart> magPath, Vector3f magCenter,
                        List<BedrockPart> shellPath, Vector3f shellThrow) {
        this.magPath = magPath;
        this.magCenter = magCenter;
        this.shellPath = shellPath;
        this.shellThrow = shellThrow;
    }

    /**
     * Returns null when neither ejection mod is loaded or the model has no magazine and no shell
     * node; otherwise builds an instance the renderer must keep calling capture on.
     */
    public static EjectCompat install(BedrockGunModel model, ShellEjection ejection) {
        if (!LOADED) return null;
        BedrockPart mag = null;
        for (String name : MAGAZINES) {
            mag = model.getNode(name);
            if (mag != null) break;
        }
        BedrockPart shell = model.getNode("shell");
        // Fallback shell node name when "shell" is absent.
        if (shell == null) shell = model.getNode("shell_0");
        if (mag == null && shell == null) return null;

        Vector3f shellThrow = null;
        if (ejection != null) {
            Vector3f v = ejection.getInitialVelocity();
            // x and y of the configured initial velocity are negated and z kept before it is used
            // as a direction in the shell part's space; a near-zero vector (squared length below
            // 1e-8) leaves shellThrow null, so casingVelocity returns null.
            shellThrow = new Vector3f(-v.x(), -v.y(), v.z());
            if (shellThrow.lengthSquared() < 1.0e-8f) shellThrow = null;
        }
        // path(null) yields an empty list, so a missing magazine or shell is simply skipped in
        // capture.
        EjectCompat compat = new EjectCompat(
                path(mag), mag == null ? new Vector3f() : center(mag),
                path(shell), shellThrow);
        if (mag != null) {
            compat.hideable(mag);
            // The extra magazine is hidden together with the main one.
            BedrockPart extra = "magazine".equals(mag.name) ? model.getNode("additional_magazine") : null;
            if (extra != null) compat.hideable(extra);
        }
        return compat;
    }

    /**
     * Updates the hideable parts and records the current world positions of the magazine and
     * shell parts for this player.
     *
     * @param renderPose the gun model's render pose, composed onto the current model-view matrix
     */
    public void capture(Player player, Matrix4f renderPose) {
        // The reload state drives the hideables: while not reloading, each part's current position
        // becomes its home.
        boolean reloading = IGunOperator.fromLivingEntity(player)
                .getSynReloadState().getStateType().isReloading();
        long now = System.nanoTime();
        for (Hideable h : hideables) h.update(reloading, now);
        // Only a perspective projection (m33 of 0) is sampled; an orthographic pass returns after
        // updating the hideables, leaving the stored samples and ACTIVE untouched.
        if (RenderSystem.getProjectionMatrix().m33() != 0.0f) return;

        // Model-view times render pose maps gun model space into camera-relative view space;
        // chain() below adds each part's own transform.
        Matrix4f toView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(renderPose);
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // View-to-world rotation from the camera's yaw and pitch.
        Quaternionf viewToWorld = new Quaternionf().rotationY((180.0f - camera.getYRot()) * Mth.DEG_TO_RAD)
                .rotateX(-camera.getXRot() * Mth.DEG_TO_RAD);
        // A world position is the view offset rotated into world axes plus this camera position.
        Vec3 cam = camera.getPosition();

        Vec3 magazine = null;
        if (!magPath.isEmpty()) {
            // The volume-weighted center is used, so the dropped magazine spawns at the middle of
            // its cubes rather than at the part pivot.
            magazine = world(new Matrix4f(toView).mul(chain(magPath)), magCenter, viewToWorld, cam);
        }
        Vec3 shell = null;
        Vector3f shellDirection = null;
        if (!shellPath.isEmpty()) {
            Matrix4f shellPose = new Matrix4f(toView).mul(chain(shellPath));
            // The shell is placed at its part origin.
            shell = world(shellPose, new Vector3f(), viewToWorld, cam);
            if (shellThrow != null) {
                // transformDirection ignores translation, so only the rotation and scale of the
                // view and part chain act on the throw vector.
                Vector3f direction = shellPose.transformDirection(new Vector3f(shellThrow));
                // A zero or non-finite direction, e.g. from a zero scale, leaves shellDirection
                // null rather than normalizing it.
                if (direction.lengthSquared() > 1.0e-10f && Float.isFinite(direction.lengthSquared())) {
                    shellDirection = viewToWorld.transform(direction.normalize());
                }
            }
        }
        // A sample taken under 2 ms after the previous one replaces it, so several render passes
        // in one frame do not crowd the history with tiny time steps.
        if (last != null && now - last.ns < 2_000_000L) samples.pollLast();
        last = new Sample(now, magazine, shell, shellDirection);
        samples.addLast(last);
        while (samples.size() > 2 && now - samples.peekFirst().ns > HISTORY_NS) samples.pollFirst();
        // Registration happens only after a perspective sample, which is what makes fresh() find
        // this player.
        ACTIVE.put(player.getUUID(), this);
    }

    /** Where the gun's magazine is right now, in world coordinates. */
    public static Vec3 magazine(Entity entity) {
        // Null when the player has no fresh sample or the magazine position was rejected by
        // world().
        EjectCompat compat = fresh(entity);
        if (compat == null || compat.last.magazine == null) return null;
        // The dropped copy takes over: hide the gun's own magazine while it is out.
        long now = System.nanoTime();
        for (Hideable h : compat.hideables) h.release(now);
        return compat.last.magazine;
    }

    /**
     * Velocity in blocks per tick: the player's own motion plus a capped share of how fast the
     * magazine moved relative to the player, with slight random spread.
     */
    public static Vec3 magazineVelocity(Entity entity, RandomSource random) {
        EjectCompat compat = fresh(entity);
        if (compat == null || compat.last.magazine == null) return null;
        // The player's per-tick motion, with upward movement removed by motion().
        Vec3 own = motion(entity);
        Sample before = compat.before(s -> s.magazine != null);
        // Without an older usable sample, the magazine just follows the player with a 0.04
        // downward push.
        if (before == null) return own.add(0.0, -0.04, 0.0);
        // Nanoseconds to game ticks at 20 per second, e.g. a 50 ms gap gives 1 tick; before()
        // guarantees a gap of at least 4 ms, so ticks is at least 0.08.
        double ticks = (compat.last.ns - before.ns) / 1.0e9 * 20.0;
        Vec3 moved = compat.last.magazine.subtract(before.magazine).scale(1.0 / ticks);
        // Removing the player's own motion leaves only the hand's throw, which is then halved.
        Vec3 thrown = moved.subtract(own).scale(THROW_SCALE);
        double length = thrown.length();
        // Example: a throw of length 0.5 is rescaled to 0.2 while keeping its direction.
        if (length > MAX_THROW) thrown = thrown.scale(MAX_THROW / length);
        // Adds up to ±0.005 horizontal jitter and a 0.02 downward nudge.
        return own.add(thrown).add((random.nextDouble() - 0.5) * 0.01,
                -0.02, (random.nextDouble() - 0.5) * 0.01);
    }

    /**
     * Newest world position of the shell part, or null when the player has no fresh sample.
     */
    public static Vec3 casing(Entity entity) {
        EjectCompat compat = fresh(entity);
        return compat == null ? null : compat.last.shell;
    }

    /**
     * Null unless both a shell position and a throw direction were captured.
     */
    public static Vec3 casingVelocity(Entity entity, RandomSource random) {
        EjectCompat compat = fresh(entity);
        if (compat == null || compat.last.shell == null || compat.last.shellDirection == null) return null;
        // Each axis is jittered by up to ±0.125 before renormalizing, so the spread stays a
        // direction change, not a speed change.
        Vector3f direction = new Vector3f(compat.last.shellDirection)
                .add((random.nextFloat() - 0.5f) * 0.25f,
                        (random.nextFloat() - 0.5f) * 0.25f,
                        (random.nextFloat() - 0.5f) * 0.25f)
                .normalize();
        // Speed ranges from 0.06 to 0.085 blocks per tick, then 0.015 extra lift is added to y.
        float speed = 0.06f + random.nextFloat() * 0.025f;
        return motion(entity).add(direction.x * speed, direction.y * speed + 0.015f, direction.z * speed);
    }

    public static void clear() {
        ACTIVE.clear();
    }

    /**
     * Without a level every entry is dropped; otherwise only players the level no longer knows are
     * removed.
     */
    public static void prune(Minecraft client) {
        if (client.level == null) {
            ACTIVE.clear();
            return;
        }
        ACTIVE.keySet().removeIf(id -> client.level.getPlayerByUUID(id) == null);
    }

    private static EjectCompat fresh(Entity entity) {
        // Server-side entities never get data.
        if (entity == null || !entity.level().isClientSide()) return null;
        EjectCompat compat = ACTIVE.get(entity.getUUID());
        if (compat == null || compat.last == null || System.nanoTime() - compat.last.ns >= FRESH_NS) return null;
        return compat;
    }

    /**
     * Per-tick displacement from the entity's previous-tick position.
     */
    private static Vec3 motion(Entity entity) {
        Vec3 moved = new Vec3(
                entity.getX() - entity.xo,
                entity.getY() - entity.yo,
                entity.getZ() - entity.zo);
        // A jump of more than 2 blocks (squared length over 4) counts as zero motion.
        if (moved.lengthSqr() > 4.0) return Vec3.ZERO;
        // Upward movement is replaced by 0 while downward movement is kept.
        return new Vec3(moved.x, Math.min(0.0, moved.y), moved.z);
    }

    /**
     * Scans oldest first and stops at the newest sample or one under 4 ms older than it; returns
     * the oldest usable sample within the 80 ms window, or, if none is, the newest usable one
     * before it, or null.
     */
    private Sample before(Predicate<Sample> usable) {
        Sample found = null;
        for (Sample s : samples) {
            if (s == last || last.ns - s.ns < 4_000_000L) break;
            if (!usable.test(s)) continue;
            found = s;
            if (last.ns - s.ns <= VELOCITY_WINDOW_NS) break;
        }
        return found;
    }

    /**
     * One capture; magazine, shell and shellDirection are each null when not available that frame.
     */
    private record Sample(long ns, Vec3 magazine, Vec3 shell, Vector3f shellDirection) {
    }

    /**
     * Returns null for a non-finite view position or one more than 64 blocks from the camera (4096
     * is 64 squared).
     */
    private static Vec3 world(Matrix4f toView, Vector3f local, Quaternionf viewToWorld, Vec3 cam) {
        Vector3f view = toView.transformPosition(new Vector3f(local));
        if (!Float.isFinite(view.x) || !Float.isFinite(view.y) || !Float.isFinite(view.z)
                || view.lengthSquared() > 4096.0f) return null;
        Vector3f offset = viewToWorld.transform(view);
        return new Vec3(cam.x + offset.x, cam.y + offset.y, cam.z + offset.z);
    }

    /**
     * Parts without a functional renderer slot cannot be hidden and are ignored.
     */
    private void hideable(BedrockPart part) {
        if (!(part instanceof FunctionalBedrockPart functional)) return;
        Hideable h = new Hideable(path(part));
        hideables.add(h);
        h.wrap(functional);
    }

    /** Root-first chain of the part and its ancestors. */
    private static List<BedrockPart> path(BedrockPart part) {
        List<BedrockPart> path = new ArrayList<>();
        // Inserting at the front builds a root-first list; a null part gives an empty list, and
        // the result is unmodifiable.
        for (BedrockPart p = part; p != null; p = p.getParent()) path.add(0, p);
        return List.copyOf(path);
    }

    /** Volume-weighted cube center in the part's own space. */
    private static Vector3f center(BedrockPart part) {
        Vector3f sum = new Vector3f();
        float[] weight = new float[1];
        addCubes(part, new Vector3f(), sum, weight, 0);
        // A part with no box cubes gives the zero vector, i.e. the part origin.
        return weight[0] > 0.0f ? sum.div(weight[0]) : sum;
    }

    /**
     * Cube bounds are in pixels: (min + max) / 32 is the midpoint divided by 16, e.g. a box from 0
     * to 4 on x centers at 0.125 blocks. Only child translations are accumulated, and the walk
     * stops four levels below the start part.
     */
    private static void addCubes(BedrockPart part, Vector3f offset, Vector3f sum, float[] weight, int depth) {
        for (BedrockCube cube : part.cubes) {
            if (!(cube instanceof BedrockCubeBox box)) continue;
            // Each volume is at least 0.001, so flat cubes still carry some weight.
            float volume = Math.max(0.001f, (box.maxX - box.minX) * (box.maxY - box.minY) * (box.maxZ - box.minZ));
            sum.add((offset.x + (box.minX + box.maxX) / 32.0f) * volume,
                    (offset.y + (box.minY + box.maxY) / 32.0f) * volume,
                    (offset.z + (box.minZ + box.maxZ) / 32.0f) * volume);
            weight[0] += volume;
        }
        if (depth >= 4) return;
        for (BedrockPart child : part.children) {
            addCubes(child, new Vector3f(offset).add(child.x / 16.0f, child.y / 16.0f, child.z / 16.0f), sum, weight, depth + 1);
        }
    }

    /**
     * Applies every part's current animated transform, root first, on a fresh stack, giving the
     * matrix from the last part's space into gun model space.
     */
    private static Matrix4f chain(List<BedrockPart> path) {
        PoseStack stack = new PoseStack();
        for (BedrockPart part : path) part.translateAndRotateAndScale(stack);
        return new Matrix4f(stack.last().pose());
    }

    /**
     * Measures how far a part has moved from its home position and hides it from release until it
     * comes back or times out.
     */
    private static final class Hideable {
        /**
         * Hiding ends once the distance has dropped 0.2 below its peak.
         */
        private static final float RETURN = 0.2f;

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
         * Called every capture, including orthographic passes; distance is measured in gun model
         * space.
         */
        void update(boolean reloading, long now) {
            Vector3f position = chain(path).getTranslation(new Vector3f());
            if (!reloading) {
                home.set(position);
                homeSet = true;
                hidden = false;
            }
            // previous keeps the last distance so release can tell whether the part is moving away
            // or back.
            previous = distance;
            distance = homeSet ? position.distance(home) : 0.0f;
            if (hidden) {
                peak = Math.max(peak, distance);
                // Example: peak 0.6 and distance 0.35 is below 0.4, so the part shows again; 8e9
                // ns is an 8 second cap.
                if (distance < peak - RETURN || now - hiddenSince > 8_000_000_000L) hidden = false;
            }
        }

        /**
         * Called on each magazine() query; a call while already hidden restarts the timer and
         * resets the peak.
         */
        void release(long now) {
            // A part moving back toward home is returning to the stow, not ejecting.
            if (homeSet && distance > 0.05f && distance < 0.9f && distance >= previous - 0.001f) {
                // Hides only between 0.05 and 0.9 away from home while the distance is not
                // shrinking by more than 0.001.
                hidden = true;
                hiddenSince = now;
                peak = distance;
            }
        }

        /**
         * Swaps the part's renderer factory for one that chains to the existing factory and adds
         * the hidden check on every draw.
         */
        void wrap(FunctionalBedrockPart part) {
            Function<BedrockPart, IFunctionalRenderer> previous = part.functionalRenderer;
            part.functionalRenderer = self -> {
                IFunctionalRenderer inner = previous == null ? null : previous.apply(self);
                return new IFunctionalRenderer() {
                    @Override
                    public void render(PoseStack pose, VertexConsumer consumer,
                                       ItemDisplayContext context, int light, int overlay) {
                        // The five-argument form forwards with no buffer source.
                        render(pose, consumer, context, light, overlay, null);
                    }

                    @Override
                    public void render(PoseStack pose, VertexConsumer consumer,
                                       ItemDisplayContext context, int light, int overlay,
                                       MultiBufferSource buffers) {
                        if (hidden) return;
                        if (inner != null) {
                            // A null buffer source selects the inner renderer's five-argument
                            // form.
                            if (buffers != null) inner.render(pose, consumer, context, light, overlay, buffers);
                            else inner.render(pose, consumer, context, light, overlay);
                            return;
                        }
                        // Without an inner renderer the part draws itself and its children, unless
                        // it is invisible.
                        if (!self.visible) return;
                        // White, fully opaque tint.
                        self.compile(pose.last(), consumer, light, overlay, 1.0f, 1.0f, 1.0f, 1.0f);
                        for (BedrockPart child : self.children) {
                            child.render(pose, context, consumer, light, overlay, 1.0f, 1.0f, 1.0f, 1.0f, buffers);
                        }
                    }
                };
            };
        }
    }
}
