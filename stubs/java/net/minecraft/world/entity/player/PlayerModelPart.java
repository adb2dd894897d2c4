/*
 * Stand-in for Minecraft's PlayerModelPart (the game is not served by any registry here): the
 * skin's outer parts a player can hide in its skin settings.
 */
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    LEFT_SLEEVE, RIGHT_SLEEVE
}
