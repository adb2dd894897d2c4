/*
 * Checks the mod's behaviour end to end inside the game the example launches. Each @Test passes
 * the name of one static method to Launched.run (or runWithMods), and those methods drive frames
 * through Game and check where the gun, the arms and the pouch hand land. Settings changed during
 * a check are set back in finally blocks, because the built models in Game.MODELS, the cached gun
 * items and the settings outlive a single check. Most checks make a fresh third-person viewer,
 * give a player a gun with held(), let a few frames settle, then read one frame drawn at partial
 * tick 0.5.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.taczfirsttothird.client.pose.PoseTracker;
import com.brarira.taczfirsttothird.compat.EjectCompat;
import com.brarira.taczfirsttothird.config.FirstToThirdConfig;
import com.brarira.taczfirsttothird.network.FirstToThirdNetwork;
import com.brarira.taczfirsttothird.network.PosePayload;
import com.brarira.taczfirsttothird.pose.BoneState;
import com.brarira.taczfirsttothird.pose.GunPose;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.FunctionalBedrockPart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The mod's jobs, run in the game the example starts (mixins applied, the mod constructed). */
class FirstToThirdGameTest {
    /**
     * Gun items are made on first use and kept for the whole run, so each one is made only once.
     */
    private static Item ak;
    private static Item glock;
    private static Item oneHanded;

    @Test
    void importsTheOldPropertiesOnFirstRun() throws Throwable {
        Launched.run(getClass(), "importsTheOldProperties");
    }

    static void importsTheOldProperties() throws Exception {
        // The values the first run imported: an out-of-range lift comes back clamped to 0.4, and
        // an unparsable forward offset is reset to its default of 0.0625.
        assertEquals(0.4f, FirstToThirdConfig.aimLift(), "out of range: clamped");
        assertEquals(0.0625f, FirstToThirdConfig.gunForward(), "unparsable: reset to the default");
        assertFalse(FirstToThirdConfig.armTether());
        assertEquals(0.5f, FirstToThirdConfig.gunFollow());
        // The config file is read from the working directory's config folder to check that the
        // imported values were written out.
        String toml = Files.readString(Path.of(System.getProperty("user.dir"), "config", "tacz-first-to-third-client.toml"));
        assertTrue(toml.contains("lift = 0.4"), "the imported values are saved to the TOML file");
    }

    @Test
    void perGunOverridesAreClampedAndFallBackToTheGlobalValue() throws Throwable {
        Launched.run(getClass(), "perGunOverrides");
    }

    static void perGunOverrides() {
        assertEquals(1.25f, FirstToThirdConfig.gunScale("tacz:ak47"));
        assertEquals(0.5f, FirstToThirdConfig.gunScale("tacz:glock_17"));
        // Only ak47 and glock_17 carry scale overrides; any other gun gets the global value of
        // 0.605.
        assertEquals(0.605f, FirstToThirdConfig.gunScale("tacz:other"));
        ModConfigSpec.DoubleValue offset = (ModConfigSpec.DoubleValue) Game.setting("r6.offset_x");
        // Setting the global offset shows that the glock's unparsable offset override falls back
        // to it. The global is put back to 0 so later checks start from there.
        offset.set(0.25);
        try {
            assertEquals(0.25f, FirstToThirdConfig.gunOffsetX("tacz:glock_17"), "unparsable override: the global value");
        } finally {
            offset.set(0.0);
        }
    }

    @Test
    void serverRelaysAPoseOnlyToPlayersInRange() throws Throwable {
        Launched.run(getClass(), "relaysInRange");
    }

    static void relaysInRange() {
        PacketDistributor.SENT.clear();
        // With no pose channel on the connection, upload returns false.
        assertFalse(FirstToThirdNetwork.upload(new ClientPacketListener(Set.of()), null), "no channel, no upload");
        ServerLevel level = new ServerLevel();
        ServerPlayer sender = Game.serverPlayer(level, UUID.randomUUID(), 21, 0);
        ServerPlayer near = Game.serverPlayer(level, UUID.randomUUID(), 22, 63);
        // The sender has entity id 21. The players made with 63 and 64 as their last argument sit
        // on either side of the relay's range, and only the one made with 63 is expected to
        // receive the pose.
        Game.serverPlayer(level, UUID.randomUUID(), 23, 64);
        PosePayload sent = new PosePayload(99, pose("tacz:glock_17"));
        // The client writes 99 as the player id; the relay must replace it with the sender's own
        // entity.
        PayloadRegistrar.receive(Game.CHANNEL, PayloadRegistrar.encode(sent), Game.context(sender));
        Set<ServerPlayer> targets = PacketDistributor.SENT.stream().map(PacketDistributor.Packet::target).collect(Collectors.toSet());
        assertEquals(Set.of(near), targets);
        byte[] relayed = PacketDistributor.SENT.poll().bytes();
        PacketDistributor.SENT.clear();
        // The relay names the sender's own entity, not the id the client wrote.
        LocalPlayer viewer = viewer();
        // A remote player on the viewer's side with the sender's entity id, 21; once the relayed
        // bytes arrive, its tracked frame must carry the glock pose.
        AbstractClientPlayer shown = Game.remote(viewer.level(), UUID.randomUUID(), 21, 3);
        PayloadRegistrar.receive(Game.CHANNEL, relayed, Game.context(viewer));
        assertEquals("tacz:glock_17", PoseTracker.frame(held(shown, glock())).gun());
    }

    @Test
    void replayDrawsTheGunWithBothArmsOnItsGrips() throws Throwable {
        Launched.run(getClass(), "replayLaysArms");
    }

    static void replayLaysArms() {
        LocalPlayer alex = held(viewer(), ak());
        // Three frames settle the replay before the measured frame at partial tick 0.5.
        Game.settle(Minecraft.getInstance(), List.of(alex), 3);
        Game.Buffers drawn = Game.frame(Minecraft.getInstance(), List.of(alex), 0.5f);
        assertTrue(drawn.replayed.getOrDefault(alex, false), "TaCZ's own draw is cancelled");
        for (String side : new String[] {"left", "right"}) {
            // Each drawn hand must land within a thousandth of a block of that side's grip bone,
            // both taken in the body's model space.
            assertEquals(0f, drawn.arms.get(alex).get(side).distance(grip(alex, "tacz:ak47", side)), 1e-3f, side);
        }

        // The main hand is drawn in the left hand's context for a left-handed player.
        LocalPlayer lefty = held(viewer(), ak());
        // For a left-handed player the main-hand gun comes in THIRD_PERSON_LEFT_HAND, the context
        // ReplayRender.submit matches against, so the replay must still take over.
        lefty.setMainArm(HumanoidArm.LEFT);
        Game.settle(Minecraft.getInstance(), List.of(lefty), 3);
        drawn = Game.frame(Minecraft.getInstance(), List.of(lefty), 0.5f);
        assertTrue(drawn.replayed.getOrDefault(lefty, false), "left-handed: TaCZ's own draw is cancelled");
        assertEquals(0f, drawn.arms.get(lefty).get("right").distance(grip(lefty, "tacz:ak47", "right")), 1e-3f);
    }

    @Test
    void hiddenSleevesStayHiddenInEveryDraw() throws Throwable {
        Launched.run(getClass(), "sleevesKeepTheSkinSetting");
    }

    static void sleevesKeepTheSkinSetting() {
        LocalPlayer alex = held(viewer(), ak());
        Minecraft mc = Minecraft.getInstance();
        alex.setModelPartShown(PlayerModelPart.LEFT_SLEEVE, false);
        alex.setModelPartShown(PlayerModelPart.RIGHT_SLEEVE, false);
        Game.settle(mc, List.of(alex), 3);
        Game.Buffers drawn = Game.frame(mc, List.of(alex), 0.5f);
        assertTrue(drawn.replayed.getOrDefault(alex, false));
        // With both sleeves hidden, the replay's own arm draw must keep them hidden, so the skin
        // count matches the count for a draw with no gun.
        assertEquals(6 * 24, drawn.count(alex.getSkin().texture()), "replayed: head, body, legs and arms, no sleeves");

        PlayerModel<?> model = Game.renderer(alex).getModel();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // After one client tick in first person, the arms must be shown again while the sleeves
        // stay off, as the skin settings ask.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertTrue(model.leftArm.visible && model.rightArm.visible, "first person: the arms are shown again");
        assertFalse(model.leftSleeve.visible || model.rightSleeve.visible, "first person: the sleeves stay hidden");

        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        alex.setMainHandItem(ItemStack.EMPTY);
        // Without a gun there is no replay, and the skin count must equal the replayed count
        // above.
        assertEquals(6 * 24, Game.frame(mc, List.of(alex), 0.5f).count(alex.getSkin().texture()), "no gun, no sleeves");
    }

    @Test
    void sprintCarryAndSettingsMoveTheGun() throws Throwable {
        Launched.run(getClass(), "sprintAndSettings");
    }

    static void sprintAndSettings() {
        LocalPlayer alex = held(viewer(), ak());
        Vector3f hip = muzzleAfterFrames(alex);
        alex.setSprinting(true);
        Vector3f carried = muzzleAfterFrames(alex);
        // With gun.sprint_carry at 1, sprinting moves the muzzle more than 0.2 blocks;
        // HandRig.sprint scales the carry by that setting.
        assertTrue(carried.distance(hip) > 0.2f, "sprinting brings the gun to its carry");
        ModConfigSpec.DoubleValue carry = (ModConfigSpec.DoubleValue) Game.setting("gun.sprint_carry");
        carry.set(0.0);
        try {
            // With the carry at 0, HandRig.sprint returns 0, so the gun should stay within 0.1 of
            // its hip hold.
            assertEquals(0f, muzzleAfterFrames(alex).distance(hip), 0.1f, "no carry: held as at the hip");
        } finally {
            carry.set(1.0);
            alex.setSprinting(false);
        }
        ModConfigSpec.DoubleValue raise = (ModConfigSpec.DoubleValue) Game.setting("gun.raise");
        raise.set(0.25);
        try {
            // Raising by 0.25 instead of 0.0625 must change the muzzle's height by more than 0.1.
            assertNotEquals(hip.y, muzzleAfterFrames(alex).y, 0.1f);
        } finally {
            raise.set(0.0625);
        }
    }

    @Test
    void tacticalReloadSendsTheHandOutOfViewToThePouch() throws Throwable {
        Launched.run(getClass(), "pouchReload");
    }

    static void pouchReload() {
        LocalPlayer alex = held(viewer(), ak());
        Vector3f pouch = new Vector3f(FirstToThirdConfig.pouchX(), FirstToThirdConfig.pouchY(), FirstToThirdConfig.pouchZ());
        // This is the reload state PouchReload.update looks for; the pouch setting's point is then
        // compared with the left-hand point the frame reports.
        IGunOperator.fromLivingEntity(alex).reloadState = new ReloadState(ReloadState.StateType.TACTICAL_RELOAD_FEEDING);
        ModConfigSpec.BooleanValue setting = (ModConfigSpec.BooleanValue) Game.setting("reload.pouch");
        try {
            // With Game.reloading on, the left hand is expected out of view and so at the pouch,
            // within 0.02.
            Game.reloading = true;
            assertEquals(0f, leftHandAfterFrames(alex).distance(pouch), 0.02f, "out of view: at the pouch");
            // With reload.pouch off, the hand stays on its grip even while it is out of view.
            setting.set(false);
            assertEquals(0f, leftHandAfterFrames(alex).distance(grip(alex, "tacz:ak47", "left")), 1e-3f, "setting off");
            setting.set(true);
            // With the setting on but Game.reloading off, the hand also stays on its grip.
            Game.reloading = false;
            assertEquals(0f, leftHandAfterFrames(alex).distance(grip(alex, "tacz:ak47", "left")), 1e-3f, "in view");
        } finally {
            Game.reloading = false;
            setting.set(true);
            // The reload state is set back so later checks see no reload.
            IGunOperator.fromLivingEntity(alex).reloadState = new ReloadState(ReloadState.StateType.NOT_RELOADING);
        }
    }

    @Test
    void missingStaleOrOneHandedPosesLeaveTacZsDraw() throws Throwable {
        Launched.run(getClass(), "fallsBack");
    }

    static void fallsBack() throws Exception {
        LocalPlayer alex = viewer();
        AbstractClientPlayer blair = held(Game.remote(alex.level(), UUID.randomUUID(), 31, 2), glock());
        Minecraft mc = Minecraft.getInstance();
        // No pose has been received for entity 31, so TaCZ's own draw stays.
        assertFalse(Game.frame(mc, List.of(blair), 0.5f).replayed.containsKey(blair), "no pose received");
        PoseTracker.receive(31, pose("tacz:glock_17"));
        assertTrue(Game.frame(mc, List.of(blair), 0.5f).replayed.containsKey(blair));
        // 650 ms is past the 600 ms freshness window that PoseRulesTest asserts, so the pose has
        // gone stale.
        Thread.sleep(650);
        assertFalse(Game.frame(mc, List.of(blair), 0.5f).replayed.containsKey(blair), "stale pose");

        held(alex, oneHanded());
        Game.settle(mc, List.of(alex), 3);
        assertEquals("tacz:one_handed", PoseTracker.frame(alex).gun());
        // The one-handed gun still gives a tracked pose but no replay.
        assertFalse(Game.frame(mc, List.of(alex), 0.5f).replayed.containsKey(alex), "no left hand bone");
    }

    @Test
    void firedCasingIsAddedToTheReplayedGunAndLeaversArePruned() throws Throwable {
        Launched.run(getClass(), "casingAndPrune");
    }

    static void casingAndPrune() {
        LocalPlayer alex = held(viewer(), ak());
        Minecraft mc = Minecraft.getInstance();
        Game.settle(mc, List.of(alex), 3);
        // The last ak47 copy built, which here is the one built for the settled local player.
        BedrockGunModel copy = last("tacz:ak47");
        int before = copy.getShellRender(0).shells.size();
        Game.fire = true;
        Game.settle(mc, List.of(alex), 1);
        // Firing adds exactly one casing to the replayed copy; GunAnimationStateContextMixin
        // passes each popShellFrom on to GunReplay.popShell.
        assertEquals(before + 1, copy.getShellRender(0).shells.size());

        AbstractClientPlayer blair = held(Game.remote(alex.level(), UUID.randomUUID(), 41, 2), glock());
        PoseTracker.receive(41, pose("tacz:glock_17"));
        Game.frame(mc, List.of(alex, blair), 0.5f);
        // How many glock copies exist once the remote player's replay has been built.
        int built = Game.MODELS.get("tacz:glock_17").size();
        Game.frame(mc, List.of(alex, blair), 0.5f);
        assertEquals(built, Game.MODELS.get("tacz:glock_17").size(), "kept while Blair is in the level");
        alex.level().removeEntity(blair);
        // One frame is drawn with the remote player out of the level. When it comes back with a
        // new pose, the copy count must rise by one, showing its replay was dropped and built
        // again.
        Game.frame(mc, List.of(alex), 0.5f);
        alex.level().addEntity(blair);
        PoseTracker.receive(41, pose("tacz:glock_17"));
        Game.frame(mc, List.of(alex, blair), 0.5f);
        assertEquals(built + 1, Game.MODELS.get("tacz:glock_17").size(), "pruned, then built again");
    }

    @Test
    void optionalModsTurnLeanAndTakeOverTheCasings() throws Throwable {
        Launched.runWithMods(getClass(), "optionalMods");
    }

    static void optionalMods() {
        Minecraft mc = Minecraft.getInstance();
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        LoadedMods mods = new LoadedMods();
        Level level = new Level(true);
        LocalPlayer alex = held(mods.player(level, UUID.randomUUID()), ak());
        mc.level = level;
        mc.player = alex;
        Game.renderer = mods.renderer();
        try {
            Vector3f still = muzzleAfterFrames(alex);
            Map<String, Vector3f> arms = Game.frame(mc, List.of(alex), 0.5f).arms.get(alex);
            // With the other mods loaded, the left hand must still reach its grip within 0.01.
            assertTrue(arms.get("left").distance(grip(alex, "tacz:ak47", "left")) < 0.01f, "laid after EMF's pass");

            mods.animate(alex, true);
            // The animation turns the body, and the gun must follow it by more than 0.1.
            assertTrue(muzzleAfterFrames(alex).distance(still) > 0.1f, "PlayerAnimator's body turn");
            assertEquals("0 of 2", mods.bends());
            mods.animate(alex, false);

            mods.lean(alex, 20f);
            Vector3f full = muzzleAfterFrames(alex);
            ((ModConfigSpec.DoubleValue) Game.setting("gun.torso_roll")).set(0.5);
            Vector3f half = muzzleAfterFrames(alex);
            // A lean of 20 moves the gun, and halving gun.torso_roll must move it again by more
            // than 0.05.
            assertTrue(full.distance(still) > 0.05f && half.distance(full) > 0.05f, "the lean moves the gun by gun.torso_roll");
            ((ModConfigSpec.DoubleValue) Game.setting("gun.torso_roll")).set(1.0);
            mods.lean(alex, 0f);

            int shells = Game.shells("tacz:ak47");
            Game.fire = true;
            Game.settle(mc, List.of(alex), 2);
            // With the ejection mod loaded, firing adds no casings to the replayed gun, and
            // EjectCompat returns both a casing and a magazine for the player.
            assertEquals(shells, Game.shells("tacz:ak47"), "left to the ejection mod");
            assertTrue(EjectCompat.casing(alex) != null && EjectCompat.magazine(alex) != null);
        } finally {
            // Game.renderer is cleared so later checks use the default renderer.
            Game.renderer = null;
        }
    }

    /** A fresh client: the local player in a new level, third-person camera. */
    private static LocalPlayer viewer() {
        Minecraft mc = Minecraft.getInstance();
        // Each call makes a new level and local player, so a check starts without earlier players;
        // the third-person back camera makes the body and the replay drawn.
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        Level level = new Level(true);
        LocalPlayer player = Game.local(level, UUID.randomUUID(), 1, 0);
        mc.level = level;
        mc.player = player;
        return player;
    }

    private static <P extends AbstractClientPlayer> P held(P player, Item item) {
        player.setMainHandItem(new ItemStack(item));
        return player;
    }

    private static Item ak() {
        return ak == null ? ak = Game.gun("tacz:ak47", "tacz:rifle_default", true) : ak;
    }

    private static Item glock() {
        return glock == null ? glock = Game.gun("tacz:glock_17", "tacz:pistol_default", true) : glock;
    }

    private static Item oneHanded() {
        // Made with false as the last argument; fallsBack expects this gun to have no left hand
        // bone.
        return oneHanded == null ? oneHanded = Game.gun("tacz:one_handed", "tacz:pistol_default", false) : oneHanded;
    }

    private static BedrockGunModel last(String gun) {
        List<BedrockGunModel> made = Game.MODELS.get(gun);
        // The last copy in Game.MODELS's list for that gun.
        return made.get(made.size() - 1);
    }

    /** Where the replayed gun's grip bone on that side was drawn, in the body's model space. */
    private static Vector3f grip(AbstractClientPlayer player, String gun, String side) {
        Matrix4f drawn = ((FunctionalBedrockPart) last(gun).getNode(side + "hand_pos")).lastRender;
        // lastRender is where the bone was drawn; the inverse of the body pose takes it into the
        // body's model space, the space the drawn arm points are compared in.
        return new Matrix4f(Game.bodyPose(player)).invert().mul(drawn).getTranslation(new Vector3f());
    }

    private static Vector3f muzzleAfterFrames(LocalPlayer player) {
        // Four frames are drawn first so the gun has reached its new hold before the muzzle is
        // read.
        Game.settle(Minecraft.getInstance(), List.of(player), 4);
        return Game.muzzle(player);
    }

    private static Vector3f leftHandAfterFrames(LocalPlayer player) {
        Game.settle(Minecraft.getInstance(), List.of(player), 3);
        // Three settling frames, then the left-arm point from one frame drawn at partial tick 0.5.
        return Game.frame(Minecraft.getInstance(), List.of(player), 0.5f).arms.get(player).get("left");
    }

    /** A pose of the example guns' root bone at rest. */
    private static GunPose pose(String gun) {
        float[] rest = new float[BoneState.SIZE];
        // Index 12 at 1, with every other rotation value at 0, is the identity rotation, as
        // PoseRulesTest's bone() builds for a turn of 0; indices 13 to 15 are 1 as there.
        rest[12] = 1f;
        rest[13] = rest[14] = rest[15] = 1f;
        BoneState bone = new BoneState(rest, true);
        return new GunPose(gun, Map.of("root", bone));
    }
}
