/*
 * Stand-in for Minecraft's Item (the game is not served by any registry here): a kind of item.
 */
package net.minecraft.world.item;

public class Item {
}
