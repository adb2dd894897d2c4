/*
 * Stand-in for Minecraft's client (the game is not served by any registry here): the one client
 * with its local player, level, options, frame timer, camera and entity renderers.
 */
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer player;
    public Level level;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public float partialTick;
    public boolean windowActive = true;
    private final EntityRenderDispatcher dispatcher = new EntityRenderDispatcher();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public DeltaTracker getTimer() {
        return paused -> partialTick;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return dispatcher;
    }
}
