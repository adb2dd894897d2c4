/*
 * Stand-in for Minecraft's ItemStack (the game is not served by any registry here): a count of one
 * item.
 */
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public Item getItem() {
        return item;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }
}
