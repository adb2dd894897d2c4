/*
 * Converts a TACZ bone part's transform to and from a BoneState using 16 float slots and the
 * visible flag. Position takes slots 0 to 2, rotation 3 to 5, offset 6 to 8, the additional
 * quaternion's x, y, z and w 9 to 12, and scale 13 to 15. read and write use the same slot order,
 * so reading a part and writing the state back restores the same field values.
 */
package com.brarira.taczfirsttothird.client.pose;

import com.brarira.taczfirsttothird.pose.BoneState;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import org.joml.Quaternionf;

/** The converter between a bone part's live fields and a {@link BoneState}. */
public final class BonePart {

    private BonePart() {}

    /**
     * Reads {@code part}'s live transform into a fixed-width snapshot. The additional quaternion is
     * flattened to its four float components so the snapshot holds no reference to the live object.
     */
    public static BoneState read(BedrockPart part) {
        // This is dereferenced before any slot is filled, so a part whose additional quaternion is
        // null throws here and produces no state.
        Quaternionf additional = part.additionalQuaternion;
        float[] values = new float[BoneState.SIZE];
        values[0] = part.x;
        values[1] = part.y;
        values[2] = part.z;
        values[3] = part.xRot;
        values[4] = part.yRot;
        values[5] = part.zRot;
        values[6] = part.offsetX;
        values[7] = part.offsetY;
        values[8] = part.offsetZ;
        values[9] = additional.x;
        values[10] = additional.y;
        values[11] = additional.z;
        values[12] = additional.w;
        values[13] = part.xScale;
        values[14] = part.yScale;
        values[15] = part.zScale;
        return new BoneState(values, part.visible);
    }

    /**
     * Writes {@code state} into {@code part}'s live fields; the quaternion is set in place on the
     * part's own object.
     */
    public static void write(BoneState state, BedrockPart part) {
        part.x = state.get(0);
        part.y = state.get(1);
        part.z = state.get(2);
        part.xRot = state.get(3);
        part.yRot = state.get(4);
        part.zRot = state.get(5);
        part.offsetX = state.get(6);
        part.offsetY = state.get(7);
        part.offsetZ = state.get(8);
        // Slots 9 to 12 go back in x, y, z, w order, which matches the order read stores them in.
        part.additionalQuaternion.set(
                state.get(9), state.get(10),
                state.get(11), state.get(12));
        part.xScale = state.get(13);
        part.yScale = state.get(14);
        part.zScale = state.get(15);
        part.visible = state.visible();
    }
}
