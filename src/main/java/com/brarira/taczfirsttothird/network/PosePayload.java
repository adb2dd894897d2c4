/*
 * Network payload pairing a player's entity id with a gun pose. It is written as a varint id
 * followed by `GunPose`'s own encoding.
 */
package com.brarira.taczfirsttothird.network;

import com.brarira.taczfirsttothird.pose.GunPose;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PosePayload(int playerId, GunPose pose) implements CustomPacketPayload {

    /**
     * Channel id that the registrar binds and that `upload` checks with `hasChannel`.
     */
    public static final CustomPacketPayload.Type<PosePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("tacz_first_to_third", "pose"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PosePayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.playerId);
                payload.pose.encode(buf);
            },
            buf -> {
                int id = buf.readVarInt();
                // The id is read before the pose to match the writer's order. `GunPose.decode`
                // throws on malformed bone data, which rejects the packet.
                return new PosePayload(id, GunPose.decode(buf));
            });

    @Override
    public CustomPacketPayload.Type<PosePayload> type() {
        return TYPE;
    }
}
