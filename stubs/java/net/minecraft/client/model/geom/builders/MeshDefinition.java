/*
 * Stand-in for Minecraft's MeshDefinition (the game is not served by any registry here): named
 * parts, each one box at a pivot, baked into model parts.
 */
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final Map<String, ModelPart> parts = new LinkedHashMap<>();

    public void add(String name, PartPose pose, float x, float y, float z, float width, float height, float depth,
                    float grow) {
        ModelPart part = new ModelPart(List.of(new ModelPart.Cube(x - grow, y - grow, z - grow,
                x + width + grow, y + height + grow, z + depth + grow)), Map.of());
        part.setInitialPose(pose);
        part.loadPose(pose);
        parts.put(name, part);
    }

    ModelPart bake() {
        return new ModelPart(List.of(), parts);
    }
}
