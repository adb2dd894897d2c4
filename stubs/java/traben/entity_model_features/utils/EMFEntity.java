/*
 * Stand-in for Entity Model Features' EMFEntity (EMF is not served by any registry here): what EMF
 * reads off an entity, which EMF adds to the game's entities (the host's example player does it).
 */
package traben.entity_model_features.utils;

import java.util.UUID;

public interface EMFEntity {
    UUID etf$getUuid();
}
