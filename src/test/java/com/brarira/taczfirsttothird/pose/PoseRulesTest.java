/*
 * Covers the pose rules outside the game. A PosePayload must survive its codec, and GunPose.decode
 * must refuse bad counts, repeated bones and non-unit or NaN rotations. GunPose and BoneState must
 * refuse oversized poses, and PoseHistory must ease from one sample to the next of the same gun
 * and let samples age out. Bones are built as raw float arrays of BoneState.SIZE: index 0 is read
 * as x, indices 11 and 12 as the z and w of a turn about Z, and indices 13 to 15 are set to 1.
 */
package com.brarira.taczfirsttothird.pose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.taczfirsttothird.network.PosePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** The checks a pose passes on the wire, and how a received stream is eased and aged. */
class PoseRulesTest {
    /**
     * Nanoseconds in a millisecond. PoseHistory is given times in nanoseconds, so 100 * MS is 100
     * ms.
     */
    private static final long MS = 1_000_000L;

    private static BoneState bone(float x, float turnZ, boolean visible) {
        float[] v = new float[BoneState.SIZE];
        v[0] = x;
        // A turn of turnZ about Z as a unit quaternion, from the sine and cosine of half the
        // angle; turnZ 1 gives z = sin(0.5) and w = cos(0.5).
        v[11] = (float) Math.sin(turnZ / 2);
        v[12] = (float) Math.cos(turnZ / 2);
        v[13] = v[14] = v[15] = 1f;
        return new BoneState(v, visible);
    }

    private static GunPose pose(String gun, float x, float turnZ) {
        // The hand bone is sent hidden so the codec check can see that the visible flag survives
        // the round trip.
        return new GunPose(gun, Map.of("root", bone(x, turnZ, true), "lefthand_pos", bone(1f, 0f, false)));
    }

    @Test
    void payloadRoundTripsThroughItsCodec() {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        PosePayload.CODEC.encode(buf, new PosePayload(7, pose("tacz:ak47", 2f, 0.5f)));
        PosePayload back = PosePayload.CODEC.decode(new RegistryFriendlyByteBuf(buf.toByteArray()));
        assertEquals(7, back.playerId());
        assertEquals("tacz:ak47", back.pose().gun());
        assertEquals(2f, back.pose().bones().get("root").get(0));
        assertFalse(back.pose().bones().get("lefthand_pos").visible());
    }

    @Test
    void decodeRefusesBadCountsRepeatsAndBadValues() {
        assertThrows(IllegalArgumentException.class, () -> decode(0, "root", "root", 1f));
        assertThrows(IllegalArgumentException.class, () -> decode(257, "root", "root", 1f));
        // Two otherwise valid entries under the same bone name are refused.
        assertThrows(IllegalArgumentException.class, () -> decode(2, "root", "root", 1f), "a bone sent twice");
        // With w at 0.9 and every other rotation value at 0, the quaternion's length is 0.9, which
        // is outside the tolerance; 0.95 on the last line is within it.
        assertThrows(IllegalArgumentException.class, () -> decode(1, "root", null, 0.9f), "not a unit rotation");
        assertThrows(IllegalArgumentException.class, () -> decode(1, "root", null, Float.NaN));
        assertEquals(1, decode(1, "root", null, 0.95f).bones().size(), "within the unit tolerance");
    }

    private static GunPose decode(int count, String first, String second, float w) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        buf.writeUtf("tacz:ak47", GunPose.MAX_GUN_ID);
        buf.writeVarInt(count);
        for (String name : new String[] {first, second}) {
            if (name != null) {
                buf.writeUtf(name, GunPose.MAX_BONE_NAME);
                for (int i = 0; i < BoneState.SIZE; i++) {
                    // Index 12 carries the rotation's w, indices 13 and up are 1 and all others
                    // are 0, so only w changes between the cases.
                    buf.writeFloat(i == 12 ? w : i >= 13 ? 1f : 0f);
                }
                buf.writeBoolean(true);
            }
        }
        return GunPose.decode(new RegistryFriendlyByteBuf(buf.toByteArray()));
    }

    @Test
    void poseIsRefusedBeyondTheByteBudgetAndBoneLimits() {
        Map<String, BoneState> bones = new HashMap<>();
        for (int i = 0; i < 256; i++) {
            // Names are padded to 64 digits. 256 bones is within the count decode accepts (257 is
            // refused above), but with names this long the pose goes over its byte budget.
            bones.put(String.format("%064d", i), bone(0f, 0f, true));
        }
        assertThrows(IllegalArgumentException.class, () -> new GunPose("g", bones), "256 long names are too large");
        assertThrows(IllegalArgumentException.class, () -> new GunPose("g", Map.of()));
        float[] far = new float[BoneState.SIZE];
        far[12] = 1f;
        // A value of 9000 at index 3 is refused by BoneState even though index 12 holds a unit
        // rotation.
        far[3] = 9000f;
        assertThrows(IllegalArgumentException.class, () -> new BoneState(far, true));
    }

    @Test
    void historyEasesTowardANewSampleAndGoesStale() {
        PoseHistory history = new PoseHistory();
        history.add(pose("tacz:ak47", 0f, 0f), 0L);
        history.add(pose("tacz:ak47", 4f, 1f), 100 * MS);
        // 17.5 ms after the second sample, x is expected halfway from 0 to 4, so the ease, as
        // asserted, runs linearly over 35 ms.
        BoneState half = history.at(100 * MS + 35 * MS / 2).bones().get("root");
        assertEquals(2f, half.get(0), 1e-4f);
        // Halfway between turns of 0 and 1 is a turn of 0.5, whose z component is sin(0.25).
        assertEquals(Math.sin(0.25), half.get(11), 1e-4f, "the rotation is slerped, not lerped");
        assertEquals(4f, history.at(200 * MS).bones().get("root").get(0), "past the ease: the sample itself");
        // The last sample, at 100 ms, is fresh through 699 ms and stale from 700 ms on, a 600 ms
        // window; a time earlier than the sample is not fresh either.
        assertTrue(history.fresh(699 * MS));
        assertFalse(history.fresh(700 * MS));
        assertFalse(history.fresh(50 * MS), "a time before the sample");

        history.add(pose("tacz:glock_17", 8f, 0f), 800 * MS);
        // A sample of a different gun is shown at once, with no ease from the previous gun's pose.
        assertEquals(8f, history.at(800 * MS).bones().get("root").get(0), "another gun is not blended from");
    }

    @Test
    void visibilitySwitchesOnlyWhenTheBlendCompletes() {
        BoneState shown = bone(0f, 0f, true);
        BoneState hidden = bone(0f, 0f, false);
        assertTrue(shown.towards(hidden, 0.99f).visible());
        // A blend factor below 1 keeps the starting visibility; past 1, as with 1.5, the target's
        // visibility takes over.
        assertFalse(shown.towards(hidden, 1.5f).visible());
    }
}
