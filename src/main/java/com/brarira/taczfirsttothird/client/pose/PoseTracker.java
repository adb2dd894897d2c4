/*
 * Holds the client's gun pose state in static fields. capture snapshots the bones of the local
 * player's held item into a GunPose and uploads it at most ten times a second. receive stores
 * poses sent for other players in one PoseHistory per entity id. frame picks the pose to replay
 * for a player and drops it unless its gun id matches that player's held item. Each client tick
 * prunes remote histories, and clear resets this class, EmfCompat and GunReplay when the level is
 * gone or on logout.
 */
package com.brarira.taczfirsttothird.client.pose;

import com.brarira.taczfirsttothird.client.render.GunReplay;
import com.brarira.taczfirsttothird.compat.EmfCompat;
import com.brarira.taczfirsttothird.mixin.client.BedrockModelAccessor;
import com.brarira.taczfirsttothird.network.FirstToThirdNetwork;
import com.brarira.taczfirsttothird.network.PosePayload;
import com.brarira.taczfirsttothird.pose.BoneState;
import com.brarira.taczfirsttothird.pose.GunPose;
import com.brarira.taczfirsttothird.pose.PoseHistory;
import com.tacz.guns.client.model.BedrockAnimatedModel;
import com.tacz.guns.client.model.bedrock.ModelRendererWrapper;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Captures the local player's live gun pose, uploads it at a throttled rate, and keeps the pose
 * histories received for other players. All state is cleared when the level goes away or the
 * player logs out.
 */
@EventBusSubscriber(modid = "tacz_first_to_third", value = Dist.CLIENT)
public final class PoseTracker {

    /** A local pose older than this is not applied. */
    private static final long LOCAL_STALE_NANOS = 600_000_000L;

    /** Minimum time between uploads, ten a second. */
    private static final long UPLOAD_EVERY_NANOS = 100_000_000L;

    /** Entity id to the remote player's pose history. */
    private static final Map<Integer, PoseHistory> REMOTE = new HashMap<>();

    /**
     * The latest local capture. It is null when nothing with an id is held, when the model map was
     * empty or too large, or when a read failed.
     */
    private static GunPose local;
    private static long localAt;
    /**
     * This only advances when upload returns true, so an upload that was refused is retried on the
     * next capture.
     */
    private static long uploadedAt;
    /** Guards against re-entering a capture while one is in progress. */
    private static boolean capturing;

    private PoseTracker() {}

    /**
     * Compat and replay state are reset together with this class's own, so a new session starts
     * with no leftover poses.
     */
    public static void clear() {
        EmfCompat.clear();
        local = null;
        localAt = 0L;
        uploadedAt = 0L;
        REMOTE.clear();
        GunReplay.clear();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, clear runs on every tick, so nothing from the previous world
        // survives.
        if (mc.level == null) {
            clear();
            return;
        }
        showFirstPersonArms(mc);
        long now = System.nanoTime();
        // A history is dropped once its entity is no longer in the level or it stops reporting
        // fresh. This keeps the map from growing with players who have left.
        REMOTE.entrySet().removeIf(e ->
                mc.level.getEntity(e.getKey()) == null || !e.getValue().fresh(now));
        GunReplay.prune(mc);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * In first person, turns the local player model's arms visible again, and its sleeves as the
     * player's skin settings show them.
     */
    private static void showFirstPersonArms(Minecraft mc) {
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        if (mc.getEntityRenderDispatcher().getRenderer(mc.player)
                instanceof PlayerRenderer renderer) {
            PlayerModel<?> model = renderer.getModel();
            model.leftArm.visible = true;
            model.rightArm.visible = true;
            model.leftSleeve.visible = mc.player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
            model.rightSleeve.visible = mc.player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);
        }
    }

    /**
     * The replayable pose for {@code player} this frame, or null when none applies. The local player
     * answers from the latest capture if it is still fresh, another player from the history
     * interpolated to now.
     */
    public static GunPose frame(Player player) {
        EmfCompat.initialize();
        long now = System.nanoTime();
        GunPose pose;
        if (player == Minecraft.getInstance().player) {
            // For example, a capture taken 500,000,000 ns ago still applies, while one taken
            // 700,000,000 ns ago gives null.
            pose = now - localAt < LOCAL_STALE_NANOS ? local : null;
        } else {
            PoseHistory history = REMOTE.get(player.getId());
            pose = history != null && history.fresh(now) ? history.at(now) : null;
        }
        // A pose only applies to the item it was captured on; an item we cannot name gets none.
        String held = HeldItem.id(player.getMainHandItem());
        if (pose != null && !pose.gun().equals(held)) {
            pose = null;
        }
        // The result, including null, is handed to EmfCompat under the player's UUID.
        EmfCompat.recordFrame(player.getUUID(), pose);
        return pose;
    }

    /** Records a pose received for {@code playerId}, ignoring the local player and unknown ids. */
    public static void receive(int playerId, GunPose pose) {
        Minecraft mc = Minecraft.getInstance();
        // Poses addressed to the local player are ignored, because frame answers for the local
        // player from local instead.
        if (mc.level == null || mc.player == null || playerId == mc.player.getId()) {
            return;
        }
        // An id that does not resolve to a player entity in the current level creates no history.
        if (mc.level.getEntity(playerId) instanceof Player) {
            REMOTE.computeIfAbsent(playerId, id -> new PoseHistory()).add(pose, System.nanoTime());
        }
    }

    /**
     * Reads the live bones of {@code model} into the local pose when it is the model of the local
     * player's held item, and uploads the pose at most every {@link #UPLOAD_EVERY_NANOS}. Any read
     * failure clears the local pose.
     */
    public static void capture(BedrockAnimatedModel model) {
        if (capturing || model == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        // Nothing is captured while the window is unfocused; the last pose is kept.
        if (!mc.isWindowActive()) {
            return;
        }
        ItemStack stack = player.getMainHandItem();
        String held = HeldItem.id(stack);
        if (held == null) {
            // Nothing with a pose is held, so the local pose is switched off.
            local = null;
            return;
        }
        // Only the model of the held item is captured. A call for any other model leaves local
        // untouched.
        if (HeldItem.model(stack) != model) {
            return;
        }
        // The flag is set before the try, so the finally block always clears it, even on an early
        // return or a throw.
        capturing = true;
        try {
            Map<String, ModelRendererWrapper> parts =
                    ((BedrockModelAccessor) model).taczfirsttothird$getModelMap();
            // An empty map, or one with more than 256 bones, is treated as unusable, which also
            // bounds the size of each uploaded pose.
            if (parts.isEmpty() || parts.size() > GunPose.MAX_BONES) {
                local = null;
                return;
            }
            Map<String, BoneState> bones = new HashMap<>();
            for (var e : parts.entrySet()) {
                // A bone that throws IllegalArgumentException is skipped and the rest are still
                // captured. Any other failure reaches the outer catch.
                try {
                    bones.put(e.getKey(), BonePart.read(e.getValue().getModelRenderer()));
                } catch (IllegalArgumentException ignored) {
                }
            }
            local = new GunPose(held, bones);
            localAt = System.nanoTime();

            // The time check short-circuits, so upload is only attempted when enough time has
            // passed. For example, with the last upload at 1.00 s, a capture at 1.05 s does not
            // upload but one at 1.10 s does.
            if (localAt - uploadedAt >= UPLOAD_EVERY_NANOS
                    && FirstToThirdNetwork.upload(player.connection, new PosePayload(player.getId(), local))) {
                uploadedAt = localAt;
            }
        } catch (Throwable t) {
            // A broken read must not reach the player's screen or keep a stale pose alive.
            local = null;
        } finally {
            capturing = false;
        }
    }

}
