/*
 * Stand-in for Minecraft's LivingEntity (the game is not served by any registry here): body and
 * head turn with last tick's values, the held item, the main arm and the swim amount.
 */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    private ItemStack mainHand = ItemStack.EMPTY;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private float swimAmount;

    public LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public void setMainHandItem(ItemStack stack) {
        mainHand = stack;
    }

    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public void setMainArm(HumanoidArm arm) {
        mainArm = arm;
    }

    public float getSwimAmount(float partialTick) {
        return swimAmount;
    }

    public void setSwimAmount(float swimAmount) {
        this.swimAmount = swimAmount;
    }

    public boolean isSleeping() {
        return false;
    }

    public boolean isFallFlying() {
        return false;
    }
}
