/*
 * Stand-in for Entity Model Features' EMFEntity (EMF is not served by any registry here): what EMF
 * reads off an entity. The host's entities are adapted by of().
 */
package traben.entity_model_features.utils;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public record EMFEntity(Entity entity) {
    public UUID etf$getUuid() {
        return entity.getUUID();
    }
}
