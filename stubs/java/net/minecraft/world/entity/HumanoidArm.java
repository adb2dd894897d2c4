/*
 * Stand-in for Minecraft's HumanoidArm (the game is not served by any registry here).
 */
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
