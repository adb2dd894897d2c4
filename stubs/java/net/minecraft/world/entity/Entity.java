/*
 * Stand-in for Minecraft's Entity (the game is not served by any registry here): an id, a uuid, a
 * level, a position with last tick's position, and the look rotation.
 */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class Entity {
    private static int nextId = 1;
    private int id = nextId++;
    private final UUID uuid;
    private Level level;
    public double xo, yo, zo;
    private double x, y, z;
    public float xRotO;
    private boolean sprinting;
    private float xRot;

    public Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
        level.addEntity(this);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Moves the entity, keeping the old position as last tick's. */
    public void setPos(double x, double y, double z) {
        xo = this.x;
        yo = this.y;
        zo = this.z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public boolean isPassenger() {
        return false;
    }

    public boolean isInWater() {
        return false;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }
}
