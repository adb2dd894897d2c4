/*
 * Stand-in for Minecraft's Player (the game is not served by any registry here): the skin parts
 * its settings show.
 */
package net.minecraft.world.entity.player;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Set<PlayerModelPart> hidden = EnumSet.noneOf(PlayerModelPart.class);

    public Player(Level level, UUID uuid) {
        super(level, uuid);
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return !hidden.contains(part);
    }

    /** The skin setting the game syncs for this player. */
    public void setModelPartShown(PlayerModelPart part, boolean shown) {
        if (shown) {
            hidden.remove(part);
        } else {
            hidden.add(part);
        }
    }
}
