/*
 * Immutable snapshot of a gun's animation: a gun id plus a map from bone name to `BoneState`. The
 * constructor validates the bone count, name lengths and an estimate of the encoded size. `encode`
 * and `decode` define the wire format that `PosePayload` uses, and `decode` builds through the
 * same constructor and `BoneState` checks. `towards` blends two poses bone by bone for
 * `PoseHistory`.
 */
package com.brarira.taczfirsttothird.pose;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.FriendlyByteBuf;

public record GunPose(String gun, Map<String, BoneState> bones) {

    /**
     * Length limits are in characters and are shared by the constructor and the
     * `writeUtf`/`readUtf` calls below.
     */
    public static final int MAX_GUN_ID = 128;
    public static final int MAX_BONE_NAME = 64;
    public static final int MAX_BONES = 256;
    private static final int BYTE_BUDGET = 30_000;

    public GunPose(final String gun, final Map<String, BoneState> bones) {
        // No caller's contract is trusted: a bad pose must not be built here.
        if (gun == null || gun.length() > MAX_GUN_ID) {
            throw new IllegalArgumentException("Bad gun id");
        }
        if (bones.isEmpty() || bones.size() > MAX_BONES) {
            throw new IllegalArgumentException("A pose has 1 to " + MAX_BONES + " bones, got " + bones.size());
        }
        // The size estimate starts from a 16-byte allowance plus the gun id's UTF-8 length.
        int budget = 16 + utf8(gun);
        for (Map.Entry<String, BoneState> entry : bones.entrySet()) {
            String name = entry.getKey();
            if (name == null || name.isEmpty() || name.length() > MAX_BONE_NAME || entry.getValue() == null) {
                throw new IllegalArgumentException("Bad bone " + name);
            }
            // Each bone adds 3 bytes for the name's length prefix, the name bytes, 64 for sixteen
            // floats and 1 for the flag. With 256 ten-byte names that is 256 × 78 = 19,968, which
            // passes. With 64-byte names it is 256 × 132 = 33,792, which throws even though the
            // count is allowed.
            budget += 3 + utf8(name) + BoneState.SIZE * 4 + 1;
        }
        if (budget > BYTE_BUDGET) {
            throw new IllegalArgumentException("Pose too large to send: " + budget + " bytes");
        }

        // Sorted and read-only, so iteration and encoding order are stable.
        this.bones = Collections.unmodifiableMap(new TreeMap<>(bones));
        this.gun = gun;
    }

    private static int utf8(final String text) {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    public GunPose towards(final GunPose to, final float alpha) {
        Map<String, BoneState> mixed = new HashMap<>();
        for (Map.Entry<String, BoneState> entry : to.bones.entrySet()) {
            // A bone missing from this pose starts at the target's value, so it appears without
            // blending. Bones found only in this pose are dropped from the result.
            BoneState from = bones.getOrDefault(entry.getKey(), entry.getValue());
            mixed.put(entry.getKey(), from.towards(entry.getValue(), alpha));
        }
        // The result takes the target's gun id and is checked again by the constructor.
        return new GunPose(to.gun, mixed);
    }

    public void encode(final FriendlyByteBuf buf) {
        // The constructor already enforced this limit, so `writeUtf` does not reject the id.
        buf.writeUtf(gun, MAX_GUN_ID);
        buf.writeVarInt(bones.size());
        // Count first, then one entry per bone.
        for (Map.Entry<String, BoneState> entry : bones.entrySet()) {
            buf.writeUtf(entry.getKey(), MAX_BONE_NAME);
            BoneState bone = entry.getValue();
            for (int i = 0; i < BoneState.SIZE; i++) buf.writeFloat(bone.get(i));
            buf.writeBoolean(bone.visible());
        }
    }

    public static GunPose decode(final FriendlyByteBuf buf) {
        String gun = buf.readUtf(MAX_GUN_ID);
        // The count is checked before the map is sized, so a huge varint cannot drive the
        // allocation.
        int count = buf.readVarInt();
        if (count < 1 || count > MAX_BONES) {
            throw new IllegalArgumentException("Bad bone count " + count);
        }
        // A map, not an array: bones are looked up by name.
        Map<String, BoneState> bones = new HashMap<>(count * 2);
        for (int i = 0; i < count; i++) {
            String name = buf.readUtf(MAX_BONE_NAME);
            float[] values = new float[BoneState.SIZE];
            for (int v = 0; v < values.length; v++) values[v] = buf.readFloat();
            // putIfAbsent, not put, so a repeated bone name is rejected.
            if (bones.putIfAbsent(name, new BoneState(values, buf.readBoolean())) != null) {
                throw new IllegalArgumentException("Bone " + name + " sent twice");
            }
        }
        // Rebuilding through the constructor applies the size budget to the decoded map too.
        return new GunPose(gun, bones);
    }
}
