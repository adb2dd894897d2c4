/*
 * Stand-in for NeoForge's PayloadRegistrar (NeoForge is not served by any registry here): binds a
 * channel to its codec and handler, and hands received bytes to them.
 */
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<ResourceLocation, Channel<?>> CHANNELS = new HashMap<>();
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // The version is stored but never compared, whereas NeoForge checks each channel's version
        // between client and server when they connect.
        CHANNELS.put(type.id(), new Channel<>(version, codec, handler));
        return this;
    }

    public static boolean isRegistered(ResourceLocation id) {
        return CHANNELS.containsKey(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> byte[] encode(T payload) {
        Channel<T> channel = (Channel<T>) channel(payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        channel.codec.encode(buf, payload);
        return buf.toByteArray();
    }

    /** Decodes received bytes with the channel's codec and runs its handler; a bad packet throws. */
    public static void receive(ResourceLocation id, byte[] bytes, IPayloadContext context) {
        receive(channel(id), bytes, context);
    }

    private static <T> void receive(Channel<T> channel, byte[] bytes, IPayloadContext context) {
        T payload = channel.codec.decode(new RegistryFriendlyByteBuf(bytes));
        channel.handler.handle(payload, context);
    }

    private static Channel<?> channel(ResourceLocation id) {
        Channel<?> channel = CHANNELS.get(id);
        if (channel == null) {
            throw new IllegalStateException("No payload registered for " + id);
        }
        return channel;
    }

    private record Channel<T>(String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
    }
}
