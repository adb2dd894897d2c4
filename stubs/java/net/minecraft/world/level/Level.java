/*
 * Stand-in for Minecraft's Level (the game is not served by any registry here): the entities of a
 * world, found by id or uuid, on the client or the server side.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class Level {
    private final boolean clientSide;
    private final List<Entity> entities = new ArrayList<>();

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    protected List<Entity> entities() {
        return entities;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Entity entity : entities) {
            if (entity instanceof Player player && entity.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }
}
