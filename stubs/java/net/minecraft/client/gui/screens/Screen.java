/*
 * Stand-in for Minecraft's Screen (the game is not served by any registry here): a GUI page that
 * can return to the page it was opened from.
 */
package net.minecraft.client.gui.screens;

public class Screen {
    protected final Screen lastScreen;

    public Screen(Screen lastScreen) {
        this.lastScreen = lastScreen;
    }
}
