/*
 * Stand-in for Minecraft's RegistryFriendlyByteBuf (the game is not served by any registry here):
 * the play-phase buffer payloads are written to.
 */
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {
    }

    public RegistryFriendlyByteBuf(byte[] data) {
        super(data);
    }
}
