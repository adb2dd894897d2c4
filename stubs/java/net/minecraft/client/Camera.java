/*
 * Stand-in for Minecraft's Camera (the game is not served by any registry here): where the view is
 * and where it looks.
 */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;

    public void setPosition(Vec3 position, float xRot, float yRot) {
        this.position = position;
        this.xRot = xRot;
        this.yRot = yRot;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }
}
