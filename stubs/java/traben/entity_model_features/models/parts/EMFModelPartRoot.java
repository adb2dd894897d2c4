/*
 * Stand-in for Entity Model Features' EMFModelPartRoot (EMF is not served by any registry here):
 * the root EMF animates, holding the vanilla model's parts by name.
 */
package traben.entity_model_features.models.parts;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

public record EMFModelPartRoot(Map<String, ModelPart> parts) {
    public Map<String, ModelPart> getAllVanillaPartsByNameEMF() {
        return parts;
    }
}
