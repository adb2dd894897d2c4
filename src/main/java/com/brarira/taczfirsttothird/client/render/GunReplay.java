/*
 * Draws a player's held gun in third person by writing the player's tracked gun pose onto a
 * bedrock model, then placing that model against the body, the head and the hand grips. Each frame
 * has two stages. layArms solves the gun transform and lays the arms on the grips, and the result
 * is cached per player in SOLVED; when EMF animates the body, this stage waits for
 * afterEmfAnimation. submit then draws from that cached solve, or solves late if there is none. A
 * gun display gets its own model copy, cached per player until TaCZ hands out a different display,
 * while other animated items borrow their renderer's model and have its bones snapshotted and
 * restored around each use. Failures are caught and a limited number are logged, and submit
 * returns false so TaCZ draws its own gun.
 */
package com.brarira.taczfirsttothird.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.brarira.taczfirsttothird.client.anim.AimTracker;
import com.brarira.taczfirsttothird.client.anim.BodyFollow;
import com.brarira.taczfirsttothird.client.anim.BodyTurn;
import com.brarira.taczfirsttothird.client.anim.ProneCorrection;
import com.brarira.taczfirsttothird.client.anim.SightAnchor;
import com.brarira.taczfirsttothird.client.hands.GunClear;
import com.brarira.taczfirsttothird.client.hands.HandRig;
import com.brarira.taczfirsttothird.client.hands.PouchReload;
import com.brarira.taczfirsttothird.client.pose.BonePart;
import com.brarira.taczfirsttothird.client.pose.HeldItem;
import com.brarira.taczfirsttothird.client.pose.PoseTracker;
import com.brarira.taczfirsttothird.compat.EjectCompat;
import com.brarira.taczfirsttothird.compat.EmfCompat;
import com.brarira.taczfirsttothird.compat.LrTacticalCompat;
import com.brarira.taczfirsttothird.compat.PlayerAnimatorCompat;
import com.brarira.taczfirsttothird.config.FirstToThirdConfig;
import com.brarira.taczfirsttothird.mixin.client.BedrockModelAccessor;
import com.brarira.taczfirsttothird.mixin.client.GunDisplayInstanceAccessor;
import com.brarira.taczfirsttothird.pose.BoneState;
import com.brarira.taczfirsttothird.pose.GunPose;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.model.BedrockAnimatedModel;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.FunctionalBedrockPart;
import com.tacz.guns.client.model.IFunctionalRenderer;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.model.bedrock.ModelRendererWrapper;
import com.tacz.guns.client.model.functional.ShellRender;
import com.tacz.guns.client.particle.ThirdPersonMuzzleParticleManager;
import com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.compat.iris.IrisCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/** Draws third-person guns by replaying the player's gun pose on a TaCZ bedrock model. */
public final class GunReplay {

    /** How many distinct faults to warn about before the fallback path goes quiet. */
    private static final int MAX_REPORTS = 16;

    /** One replaying display per player. */
    private static final Map<UUID, Replay> REPLAYS = new HashMap<>();

    /** Players already laid out this frame, so no gun is posed a second time. */
    private static final Map<UUID, Solve> SOLVED = new HashMap<>();

    /**
     * Distinct failure texts (Throwable.toString()) already logged; a repeat of the same text is
     * not logged again.
     */
    private static final Set<String> REPORTED = new HashSet<>();

    /** A player whose arms are waiting for EMF to finish animating the body. */
    private static Awaiting awaiting;

    /**
     * The root is a copy taken when the layout was deferred, because the caller's PoseStack keeps
     * changing after layArms returns.
     */
    private record Awaiting(Player player, PlayerModel<?> model, Matrix4f root, float partialTick) {}

    /** Everything about a replayed gun that only changes when the gun does. */
    private record Replay(
            Object source,
            BedrockAnimatedModel model,
            ResourceLocation texture,
            boolean shared,
            String left,
            String right,
            HandRig rig,
            PouchReload pouch,
            EjectCompat drops,
            HandRig.Carry carry) {
    }

    /** One gun's placement relative to the root for a frame, and the record that draws it. */
    private record Solve(Replay replay, GunPose frame, Matrix4f gun) {
    }

    private GunReplay() {}

    /** Drop every replaying display, cached placement and pending layout. */
    public static void clear() {
        REPLAYS.clear();
        SOLVED.clear();
        awaiting = null;
        // Aim progress and casing state are per-player too, so they are dropped along with the
        // displays.
        AimTracker.clear();
        EjectCompat.clear();
    }

    /** Drop displays whose player has left, and reset the per-frame render state. */
    public static void prune(Minecraft client) {
        // With no level loaded every player is gone; otherwise only displays whose UUID no longer
        // resolves to a player are removed.
        if (client.level == null) {
            REPLAYS.clear();
        } else {
            REPLAYS.keySet().removeIf(id -> client.level.getPlayerByUUID(id) == null);
        }
        // Solved layouts last one frame, so each new frame solves every gun again.
        SOLVED.clear();
        awaiting = null;
        EjectCompat.prune(client);
        PlayerBodyRender.reset();
        BodyTurn.reset();
    }

    /**
     * Lay out the gun and the arms that hold it for this player.
     *
     * <p>When EMF animates the model, the layout is deferred until its animation has been applied.
     */
    public static void layArms(Player player, PlayerModel<?> model, PoseStack pose, float partialTick) {
        // A player already solved this frame is skipped, so a second call in the same frame cannot
        // pose the gun twice.
        if (player == null || model == null || SOLVED.containsKey(player.getUUID())) {
            return;
        }
        // Wait for EMF to pose the body before solving the arms against it.
        if (EmfCompat.armHook() && EmfCompat.isAnimatedByEmf(model)) {
            // The first deferral for a player is kept; a different player replaces it, and the
            // replaced one is solved later in submit.
            if (awaiting == null || awaiting.player() != player) {
                awaiting = new Awaiting(player, model, new Matrix4f(pose.last().pose()), partialTick);
            }
            return;
        }
        lay(player, model, pose.last().pose(), partialTick);
    }

    private static void lay(Player player, PlayerModel<?> model, Matrix4f root, float partialTick) {
        // Any Throwable leaves no SOLVED entry, so submit tries to solve again and, if that also
        // fails, TaCZ draws the gun.
        try {
            Solve solve = solve(player, model, root, partialTick);
            if (solve != null) {
                SOLVED.put(player.getUUID(), solve);
            }
        } catch (Throwable t) {
            report(t);
        }
    }

    /** Whether this player's held item is being replayed: a tracked pose and a replay for it. */
    public static boolean ready(Player player) {
        try {
            return player != null && PoseTracker.frame(player) != null && replay(player) != null;
        } catch (Throwable t) {
            report(t);
            return false;
        }
    }

    /** Records the shoulders as the model posed them, for the player's rig. */
    public static void captureShoulders(Player player, PlayerModel<?> model) {
        Replay replay = player == null ? null : REPLAYS.get(player.getUUID());
        if (replay != null) {
            replay.rig().shoulders(model);
        }
    }

    /**
     * Lays the arms on the grips of this player's layout again, after vanilla posing has
     * overwritten them. The layout's gun is relative to its root, so the rig works from an
     * identity root here, which is the model space the arms are posed in.
     */
    public static void fitArms(Player player, PlayerModel<?> model, float headYaw, float headPitch) {
        Solve solve = player == null || model == null ? null : SOLVED.get(player.getUUID());
        if (solve == null) {
            return;
        }
        Replay replay = solve.replay();
        Map<String, BoneState> rest = replay.shared() ? snapshot(replay.model()) : null;
        try {
            pose(replay, solve.frame());
            replay.rig().root(new Matrix4f());
            HumanoidArm main = player.getMainArm();
            for (HumanoidArm side : new HumanoidArm[] {main, main.getOpposite()}) {
                Matrix4f grip = grip(replay, solve.gun(), side);
                if (grip != null) {
                    replay.rig().arm(grip, restGrip(replay, solve.gun(), grip), player, side, model);
                }
            }
        } catch (Throwable t) {
            report(t);
        } finally {
            if (rest != null) {
                restore(replay.model(), rest);
            }
        }
    }

    /** Whether a layout is waiting for EMF to animate a body. */
    public static boolean awaitingEmf() {
        return awaiting != null;
    }

    /**
     * Run after EMF has applied an animation to the body; lay out the waiting player's arms.
     *
     * <p>Only the body belonging to the waiting model answers it.
     */
    public static void afterEmfAnimation(Object body) {
        Awaiting waiting = awaiting;
        // Matching is by identity of the body part, so animations applied to other models do not
        // trigger the waiting layout.
        if (waiting == null || body == null || waiting.model().body != body) {
            return;
        }
        // The wait is cleared before laying out, so a layout that throws is not retried on the
        // next animation.
        awaiting = null;
        if (!SOLVED.containsKey(waiting.player().getUUID())) {
            // A layout already made in the meantime, for example by submit, is kept as it is.
            lay(waiting.player(), waiting.model(), waiting.root(), waiting.partialTick());
        }
    }

    /** Forget a player's layout for the frame, and any layout still waiting for them. */
    public static void endRender(Player player) {
        if (player != null) {
            // Both the cached layout and a deferred layout for this player go, so neither leaks
            // into another draw.
            SOLVED.remove(player.getUUID());
            if (awaiting != null && awaiting.player() == player) {
                awaiting = null;
            }
        }
    }

    /**
     * This player's display, creating a second one from TaCZ's own definition if there is none yet.
     *
     * @return null when the held item cannot be replayed; the caller then leaves TaCZ to draw it.
     */
    private static Replay replay(Player player) {
        ItemStack stack = player.getMainHandItem();
        // Anything held that is not a TaCZ gun may still carry an animated model of its own.
        if (!HeldItem.isGun(stack)) {
            // Items that are not guns go through borrowed, which returns null unless the item has
            // an animated renderer with usable grips.
            return borrowed(player, stack);
        }
        GunDisplayInstance source = TimelessAPI.getGunDisplay(stack).orElse(null);
        if (source == null) {
            return null;
        }

        Replay cached = REPLAYS.get(player.getUUID());
        // Matching is by identity of TaCZ's display instance, so any change to a different
        // instance builds a new copy.
        if (cached != null && cached.source() == source) {
            return cached;
        }

        GunDisplayInstance display;
        try {
            GunDisplayInstanceAccessor accessor = (GunDisplayInstanceAccessor) source;
            // A new display is built from the same id and definition, so posing its model does not
            // disturb the model TaCZ draws itself.
            display = GunDisplayInstance.create(accessor.taczfirsttothird$getDisplayId(),
                    accessor.taczfirsttothird$getDisplay());
        } catch (RuntimeException e) {
            // If building the copy throws a RuntimeException, null is returned and TaCZ's own
            // render is used.
            return null;
        }
        BedrockGunModel model = display.getGunModel();
        if (model == null) {
            return null;
        }

        // Both grip bones are needed to place the hands.
        String left = GripBones.find(model, HumanoidArm.LEFT);
        String right = GripBones.find(model, HumanoidArm.RIGHT);
        // GripBones.find may name bones the model lacks; without both grips no replay is made.
        if (model.getNode(left) == null || model.getNode(right) == null) {
            return null;
        }

        // The grips draw nothing on this copy; the player's own arms take their place.
        model.setFunctionalRenderer(left, part -> GunReplay::skip);
        model.setFunctionalRenderer(right, part -> GunReplay::skip);

        HandRig rig = new HandRig();
        Replay made = new Replay(
                source,
                model,
                display.getModelTexture(),
                false,
                left,
                right,
                rig,
                PouchReload.install(model, left, right, rig),
                EjectCompat.install(model, display.getShellEjection()),
                carry(source));
        // This overwrites any earlier replay for the player, such as one for the gun held before.
        REPLAYS.put(player.getUUID(), made);
        return made;
    }

    /** How the arms are held, read off the third-person animation the pack points at. */
    private static HandRig.Carry carry(GunDisplayInstance display) {
        ResourceLocation animation = display.getPlayerAnimator3rd();
        // A pack with no third-person animation gives an empty path, and so a rifle carry.
        String path = animation == null ? "" : animation.getPath();
        // Minigun is checked first: a path holding both "minigun" and "pistol" gives NONE.
        if (path.contains("minigun")) {
            return HandRig.Carry.NONE;
        }
        return path.contains("pistol") ? HandRig.Carry.PISTOL : HandRig.Carry.RIFLE;
    }

    /**
     * A held item drawn by an animated item renderer, replayed on that renderer's model.
     *
     * <p>The model is shared with its renderer, so it is not copied and its grips are only
     * swapped out for the duration of a draw.
     */
    private static Replay borrowed(Player player, ItemStack stack) {
        AnimateGeoItemRenderer<?, ?> renderer = HeldItem.renderer(stack);
        BedrockAnimatedModel model = renderer == null ? null : renderer.getModel(stack);
        ResourceLocation texture = renderer == null ? null : renderer.getTextureLocation(stack);
        if (model == null || texture == null) {
            return null;
        }

        Replay cached = REPLAYS.get(player.getUUID());
        // A cached borrowed replay is reused only when the model is the same object and the
        // texture is equal.
        if (cached != null && cached.source() == model && cached.texture().equals(texture)) {
            return cached;
        }

        String left = GripBones.find(model, HumanoidArm.LEFT);
        String right = GripBones.find(model, HumanoidArm.RIGHT);
        // Both grips must be functional parts so their renderers can be swapped while drawing.
        if (!(node(model, left) instanceof FunctionalBedrockPart)
                || !(node(model, right) instanceof FunctionalBedrockPart)) {
            return null;
        }

        // The model is both source and model; shared is true, so aim stays at zero and the model
        // is never reset. No pouch or casing hooks are installed.
        Replay made = new Replay(
                model,
                model,
                texture,
                true,
                left,
                right,
                new HandRig(),
                null,
                null,
                HandRig.Carry.ITEM);
        REPLAYS.put(player.getUUID(), made);
        return made;
    }

    /** Draws nothing; used in place of the grip bones' renderers. */
    private static void skip(PoseStack pose, VertexConsumer consumer, ItemDisplayContext context, int light, int overlay) {}

    /** One named bone of the model, or null if it has none by that name. */
    private static BedrockPart node(BedrockAnimatedModel model, String name) {
        // Looks bones up directly in the model's bone map; a name not in the map gives null.
        ModelRendererWrapper wrapper = ((BedrockModelAccessor) model).taczfirsttothird$getModelMap().get(name);
        return wrapper == null ? null : wrapper.getModelRenderer();
    }

    private static void report(Throwable t) {
        // The size check comes first, so once the limit is reached the set stops growing and
        // nothing more is logged.
        if (REPORTED.size() < MAX_REPORTS && REPORTED.add(t.toString())) {
            LOGGER.warn("Third-person gun replay failed, falling back to TaCZ's render", t);
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Shift applied to the gun when it is held as a melee weapon. */
    private static final Vector3f MELEE_SLACK = new Vector3f(0, 0.25f, 0);

    /**
     * Solve where a player's gun sits and lay the arms on its grips.
     *
     * @return the replay, its frame and the gun's transform relative to {@code root},
     *     or null when there is nothing to show
     */
    private static Solve solve(Player player, PlayerModel<?> body, Matrix4f root, float partialTick) {
        GunPose frame = PoseTracker.frame(player);
        // No tracked pose means no gun to show, so the caller falls back.
        if (frame == null) {
            return null;
        }
        Replay replay = replay(player);
        if (replay == null) {
            return null;
        }
        BedrockAnimatedModel model = replay.model();
        HandRig rig = replay.rig();
        // Under PlayerAnimator the gun follows the torso's drop; otherwise it follows the crouch
        // drop.
        boolean fromTorso = PlayerAnimatorCompat.animated(player);
        Vector3f drop = fromTorso ? BodyFollow.torsoDrop(body) : BodyFollow.crouchDrop(body);
        // Borrowed models are never aimed.
        float aim = replay.shared() ? 0f : AimTracker.progress(player);
        // The rig is loaded with body, aim, shoulders and root before any of its other calls in
        // this solve.
        rig.body(BodyFollow.matrix(body, drop, fromTorso, player));
        rig.aim(aim);
        rig.shoulders(body);
        rig.root(root);

        // A shared model belongs to its renderer; put its bones back once the solve is done.
        Map<String, BoneState> rest = replay.shared() ? snapshot(model) : null;
        try {
            // Bones are posed before any grip is read, because grip walks the bone transforms.
            pose(replay, frame);

            // The gun transform is built outward to inward: root, body follow, configured offset
            // and scale, then the head mount.
            PoseStack pose = new PoseStack();
            pose.last().pose().set(root);
            BodyFollow.applyGunBody(pose, body, drop, fromTorso, player);
            place(pose, frame.gun());
            // Sprint scales down how far the gun follows pitch; at sprint 0.25 the gun takes 75%
            // of the player's pitch.
            float sprint = rig.sprint(player, aim);
            toHead(pose, player, partialTick, 1f - sprint);

            // The gun is pulled to the sight only when the aim-anchor option is on.
            SightAnchor.apply(pose, model, FirstToThirdConfig.aimAnchor() ? aim : 0f);

            Matrix4f gun = pose.last().pose();
            Matrix4f prone = ProneCorrection.correction(player, partialTick, root);
            if (prone != null) {
                // mulLocal premultiplies, so the prone correction applies on the outer side of the
                // gun transform.
                gun.mulLocal(prone);
            }

            if (LrTacticalCompat.melee(frame.gun())) {
                // The melee shift is also premultiplied, so it moves the gun in outer space and
                // not along the gun's own axes.
                gun.set(rig.shift(MELEE_SLACK).mul(gun));
            }

            // The carry is solved from the main-hand grip.
            Matrix4f carryGrip = grip(replay, gun, player.getMainArm());
            rig.carry(gun, sprint, replay.carry(), carryGrip,
                    restGrip(replay, gun, carryGrip), player.getMainArm());
            rig.offsetGun(gun);

            // Push the gun clear of the body, working in the root's model space.
            Vector3f clear = GunClear.push(
                    new Matrix4f(root).invert().mul(gun), model, body == null ? null : body.body);
            if (clear != null) {
                gun.set(rig.shift(clear).mul(gun));
            }

            // The pouch is updated before any grip is read, because grip shifts the left hand
            // through the pouch.
            if (replay.pouch() != null) {
                replay.pouch().update(gun, player);
            }
            HumanoidArm main = player.getMainArm();
            // The main hand is laid first, clampToHand runs next, and the off hand is read from
            // the gun after that.
            Matrix4f mainGrip = grip(replay, gun, main);
            if (mainGrip != null) {
                rig.arm(mainGrip, restGrip(replay, gun, mainGrip), player, main, body);
            }
            rig.clampToHand(gun);
            Matrix4f offGrip = grip(replay, gun, main.getOpposite());
            if (offGrip != null) {
                rig.arm(offGrip, restGrip(replay, gun, offGrip), player, main.getOpposite(), body);
            }

            if (body != null && PlayerAnimatorCompat.animated(player)) {
                // Under PlayerAnimator, the arm and sleeve parts are passed to unbend once both
                // arms are laid.
                PlayerAnimatorCompat.unbend(
                        body.leftArm, body.leftSleeve, body.rightArm, body.rightSleeve);
            }

            // The gun is stored relative to root, so submit can put it back under its own draw
            // root.
            return new Solve(replay, frame, new Matrix4f(root).invert().mul(gun));
        } finally {
            if (rest != null) {
                // Runs in finally, so a shared model gets its bones back even when the solve
                // throws.
                restore(model, rest);
            }
        }
    }

    /** A hand's transform: the gun's, down the bone chain to the grip bone on that side. */
    private static Matrix4f grip(Replay replay, Matrix4f gun, HumanoidArm side) {
        // The bone path is built root first by inserting each parent at the front; each bone's
        // transform is then applied in that order from the gun transform.
        BedrockPart grip = node(replay.model(), side == HumanoidArm.LEFT ? replay.left() : replay.right());
        if (grip == null) {
            return null;
        }
        List<BedrockPart> path = new ArrayList<>();
        for (BedrockPart cur = grip; cur != null; cur = cur.getParent()) {
            path.add(0, cur);
        }
        PoseStack pose = new PoseStack();
        pose.last().pose().set(gun);
        for (BedrockPart part : path) {
            part.translateAndRotateAndScale(pose);
        }
        Matrix4f out = new Matrix4f(pose.last().pose());
        // Only the left hand is moved by the pouch reload.
        if (side == HumanoidArm.LEFT && replay.pouch() != null) {
            replay.pouch().shiftHand(out);
        }
        return out;
    }

    /**
     * The grip's transform with the animated rotation of the bones both grips share taken back out.
     */
    private static Matrix4f restGrip(Replay replay, Matrix4f gun, Matrix4f gripPose) {
        if (gripPose == null) {
            return null;
        }
        List<BedrockPart> left = path(node(replay.model(), replay.left()));
        List<BedrockPart> right = path(node(replay.model(), replay.right()));
        // The chain is the common ancestry of both grips, or everything above the only grip found.
        List<BedrockPart> chain;
        // The shared chain is the common prefix; for left [root, body, gripL] and right [root,
        // body, mag, gripR] the loop stops at 2, giving [root, body].
        if (!left.isEmpty() && !right.isEmpty()) {
            int shared = 0;
            while (shared < Math.min(left.size(), right.size()) && left.get(shared) == right.get(shared)) {
                shared++;
            }
            chain = left.subList(0, shared);
        } else {
            // With one grip missing, the chain is that grip's path without the grip itself; with
            // both missing it is empty and undo is the identity.
            chain = left.isEmpty() ? right : left;
            chain = chain.subList(0, Math.max(chain.size() - 1, 0));
        }
        Quaternionf rest = new Quaternionf();
        Quaternionf animated = new Quaternionf();
        for (BedrockPart part : chain) {
            // rest keeps only each bone's static Z-Y-X rotation, while animated also multiplies in
            // the bone's extra animation quaternion.
            rest.rotateZ(part.zRot).rotateY(part.yRot).rotateX(part.xRot);
            animated.rotateZ(part.zRot).rotateY(part.yRot).rotateX(part.xRot).mul(part.additionalQuaternion);
        }
        // undo = rest × animated⁻¹. The result conjugates it by the gun transform, so the rotation
        // is applied about the gun's origin in gun space, then applied to the grip pose.
        Quaternionf undo = rest.mul(animated.invert());
        return new Matrix4f(gun).rotate(undo).mul(new Matrix4f(gun).invert()).mul(gripPose);
    }

    /**
     * Root-first list of a bone and its ancestors; null gives an empty list.
     */
    private static List<BedrockPart> path(BedrockPart bone) {
        List<BedrockPart> path = new ArrayList<>();
        for (BedrockPart cur = bone; cur != null; cur = cur.getParent()) {
            path.add(0, cur);
        }
        return path;
    }

    /**
     * Draw the gun for a player this frame, from the layout solved for them or one solved now.
     *
     * @return true when the replayed gun was drawn; false leaves TaCZ to draw its own
     */
    public static boolean submit(
            Player player, PoseStack pose, MultiBufferSource buffers, int light, float partialTick) {
        try {
            // The root is copied because the caller's PoseStack is not owned here.
            Matrix4f root = new Matrix4f(pose.last().pose());

            // Use the layout already solved; otherwise run a pending one, and solve here as a last resort.
            Solve solve = SOLVED.get(player.getUUID());
            // A deferred layout for this player runs now if EMF never answered it.
            if (solve == null && awaiting != null && awaiting.player() == player) {
                Awaiting waiting = awaiting;
                awaiting = null;
                lay(player, waiting.model(), waiting.root(), waiting.partialTick());
                solve = SOLVED.get(player.getUUID());
            }
            if (solve == null) {
                // As a last resort the solve runs with no body, so body-dependent steps get null.
                solve = solve(player, null, root, partialTick);
                if (solve == null) {
                    return false;
                }
            }

            Replay replay = solve.replay();
            // The solved gun transform is relative to its own root, so it is rebased onto this
            // draw's root.
            Matrix4f gun = new Matrix4f(root).mul(solve.gun());
            replay.rig().root(root);
            if (replay.drops() != null) {
                // Casing hooks get the gun's transform as it is drawn.
                replay.drops().capture(player, gun);
            }

            PoseStack at = new PoseStack();
            at.last().pose().set(gun);
            // The normal matrix is derived from the same gun transform so lighting matches its
            // rotation and scale.
            at.last().normal().set(normal(gun));
            // A second snapshot is taken because pose() below writes the shared bones again.
            Map<String, BoneState> rest = replay.shared() ? snapshot(replay.model()) : null;

            // Muzzle flash and shell rendering look for the entity being drawn; point them at
            // this player for the draw and clear them afterwards.
            ThirdPersonMuzzleParticleManager.currentEntity = player;
            // isSelf is set only for the local player and only when the eject compat is not
            // loaded.
            ShellRender.isSelf =
                    player == Minecraft.getInstance().player && !EjectCompat.LOADED;
            try {
                // Bones are written again from the solved frame, since the model may have been
                // posed or restored since the solve.
                pose(replay, solve.frame());
                RenderType type = RenderType.entityTranslucent(replay.texture());
                if (replay.shared()) {
                    drawBorrowed(replay, at, buffers, light, type);
                } else {
                    // Only models from a gun display are unshared, so this cast holds for them.
                    BedrockGunModel model = (BedrockGunModel) replay.model();
                    model.render(
                            at,
                            player.getMainHandItem(),
                            ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                            type,
                            light,
                            OverlayTexture.NO_OVERLAY,
                            buffers);
                    // No muzzle capture during the shadow pass.
                    if (!IrisCompat.isRenderShadow()) {
                        GunItemRendererWrapper.captureThirdPersonMuzzle(at, model);
                    }
                }
            } finally {
                // Both globals are reset in finally, so a failed draw does not leave this player
                // set as the current entity.
                ThirdPersonMuzzleParticleManager.currentEntity = null;
                ShellRender.isSelf = false;
                if (rest != null) {
                    restore(replay.model(), rest);
                }
            }
            return true;
        } catch (Throwable t) {
            // Any failure is logged once per distinct message and reported as not drawn, so TaCZ
            // draws the gun.
            report(t);
            return false;
        }
    }

    /**
     * Launch a casing out of the local player's replayed gun, unless the eject compat owns casings.
     */
    public static void popShell(GunDisplayInstance source, int index) {
        Player player = Minecraft.getInstance().player;
        // Casings are skipped when the eject compat handles them, when there is no local player,
        // or when the display defines no ejection.
        if (EjectCompat.LOADED || player == null || source == null || source.getShellEjection() == null) {
            return;
        }
        Replay replay = REPLAYS.get(player.getUUID());
        // A casing is added only to the local player's own copy, and only when it was built from
        // this display and is a gun model.
        if (replay != null
                && replay.source() == source
                && replay.model() instanceof BedrockGunModel model) {
            ShellRender shell = model.getShellRender(index);
            if (shell != null) {
                shell.addShell(source.getShellEjection().getRandomVelocity());
            }
        }
    }

    /**
     * Draws a borrowed model with its grip bones swapped for empty renderers, then gives the
     * model its own renderers back.
     */
    private static void drawBorrowed(
            Replay replay, PoseStack pose, MultiBufferSource buffers, int light, RenderType type) {
        BedrockAnimatedModel model = replay.model();
        // The two lists stay index-matched: each grip sits at the same index as the renderer it
        // owned before.
        List<FunctionalBedrockPart> grips = new ArrayList<>(2);
        List<Function<BedrockPart, IFunctionalRenderer>> owned = new ArrayList<>(2);
        try {
            for (String name : new String[] {replay.left(), replay.right()}) {
                if (node(model, name) instanceof FunctionalBedrockPart part) {
                    grips.add(part);
                    owned.add(part.functionalRenderer);
                    // The grip renderer is swapped only after the original is recorded, so finally
                    // can always put it back.
                    part.functionalRenderer = self -> GunReplay::skip;
                }
            }
            model.render(pose, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, type, light, OverlayTexture.NO_OVERLAY, buffers);
        } finally {
            // Always, however the draw ends: the model is shared with its own renderer.
            for (int i = 0; i < grips.size(); i++) {
                // Only swapped grips are restored; a grip that is not a functional part was never
                // touched.
                grips.get(i).functionalRenderer = owned.get(i);
            }
        }
    }

    /** Normal matrix: inverse-transpose of the linear part, rescaled by its uniform scale. */
    private static Matrix3f normal(Matrix4f pose) {
        // The cube root of the determinant recovers a uniform scale; for scale 2 the determinant
        // is 8, cbrt gives 2, and multiplying the inverse-transpose by 2 brings normals back to
        // unit length.
        Matrix3f linear = new Matrix3f();
        pose.get3x3(linear);
        float scale = (float) Math.cbrt(linear.determinant());
        // A degenerate or non-finite matrix yields the identity rather than an unusable inverse.
        if (!Float.isFinite(scale) || Math.abs(scale) < 1.0E-8f) {
            return new Matrix3f();
        }
        return linear.invert().transpose().scale(scale);
    }

    /** Write the frame's bone states onto the model. */
    private static void pose(Replay replay, GunPose frame) {
        BedrockAnimatedModel model = replay.model();
        if (!replay.shared()) {
            // Only a model this class owns is reset before posing.
            model.cleanAnimationTransform();
        }
        // Frame bones missing from this model are skipped.
        frame.bones().forEach((name, bone) -> {
            BedrockPart part = model.getNode(name);
            if (part != null) {
                BonePart.write(bone, part);
            }
        });
    }

    /** Offset and scale the gun by its configured values. */
    private static void place(PoseStack pose, String gun) {
        // A null gun id looks up the config under the empty id.
        String id = gun == null ? "" : gun;
        pose.translate(
                FirstToThirdConfig.gunOffsetX(id),
                FirstToThirdConfig.gunOffsetY(id),
                FirstToThirdConfig.gunOffsetZ(id));
        float scale = FirstToThirdConfig.gunScale(id);
        pose.scale(scale, scale, scale);
    }

    /**
     * Mount the gun on the head: follow any animated body rotation, turn by head yaw relative to
     * the body and by pitch, then flip and lift to head height.
     */
    private static void toHead(PoseStack pose, Player player, float partialTick, float pitchFollow) {
        // Body yaw, head yaw and pitch are each interpolated between last tick and this tick by
        // partialTick.
        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
        float pitch = Mth.rotLerp(partialTick, player.xRotO, player.getXRot()) * pitchFollow;
        float maxDown = FirstToThirdConfig.gunPitchDown();
        // A negative limit turns the cap off; with a limit of 30 a pitch of 60 degrees down
        // becomes 30.
        if (maxDown >= 0f) {
            pitch = Math.min(pitch, maxDown);
        }
        // Follow PlayerAnimator's body rotation.
        Vector3f turn = PlayerAnimatorCompat.bodyRotation(player);
        // PlayerAnimator's body rotation is applied first, with Z negated, and only when it
        // returns one.
        if (turn != null) {
            pose.mulPose(Axis.XP.rotation(turn.x));
            pose.mulPose(Axis.YP.rotation(turn.y));
            pose.mulPose(Axis.ZP.rotation(-turn.z));
        }
        // Yaw is the head relative to the body, because the body's own yaw is already in the root.
        pose.mulPose(Axis.YP.rotationDegrees(headYaw - bodyYaw));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        // The flip, lift and half-turn are each applied in the frame left by the step before, so
        // their order cannot change.
        pose.scale(-1f, -1f, 1f);
        pose.translate(0f, 1.5f, 0f);
        pose.mulPose(Axis.ZP.rotationDegrees(180f));
    }

    /** Read every bone's pose off a model before it is overwritten. */
    private static Map<String, BoneState> snapshot(BedrockAnimatedModel model) {
        // Reads each bone in the model's bone map into a BoneState keyed by bone name.
        Map<String, BoneState> bones = new HashMap<>();
        ((BedrockModelAccessor) model).taczfirsttothird$getModelMap().forEach((name, wrapper) -> {
            try {
                bones.put(name, BonePart.read(wrapper.getModelRenderer()));
            } catch (IllegalArgumentException e) {
                // Bones that cannot be read are skipped.
            }
        });
        return bones;
    }

    /** Put back the bone poses taken by {@link #snapshot}. */
    private static void restore(BedrockAnimatedModel model, Map<String, BoneState> bones) {
        // Bones from the snapshot that are no longer in the model are skipped.
        Map<String, ModelRendererWrapper> parts = ((BedrockModelAccessor) model).taczfirsttothird$getModelMap();
        bones.forEach((name, bone) -> {
            ModelRendererWrapper wrapper = parts.get(name);
            if (wrapper != null) {
                BonePart.write(bone, wrapper.getModelRenderer());
            }
        });
    }
}
