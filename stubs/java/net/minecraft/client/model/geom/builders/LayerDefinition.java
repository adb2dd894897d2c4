/*
 * Stand-in for Minecraft's LayerDefinition (the game is not served by any registry here): a mesh
 * with its texture size, baked into a root part.
 */
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public record LayerDefinition(MeshDefinition mesh, int width, int height) {
    public static LayerDefinition create(MeshDefinition mesh, int width, int height) {
        return new LayerDefinition(mesh, width, height);
    }

    public ModelPart bakeRoot() {
        return mesh.bake();
    }
}
