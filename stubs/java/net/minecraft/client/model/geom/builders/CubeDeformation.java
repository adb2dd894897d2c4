/*
 * Stand-in for Minecraft's CubeDeformation (the game is not served by any registry here): how far
 * a box is grown on every side.
 */
package net.minecraft.client.model.geom.builders;

public record CubeDeformation(float grow) {
    public static final CubeDeformation NONE = new CubeDeformation(0f);
}
