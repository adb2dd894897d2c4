/*
 * Stand-in for Minecraft's ResourceLocation (the game is not served by any registry here): a
 * "namespace:path" id.
 */
package net.minecraft.resources;

public record ResourceLocation(String getNamespace, String getPath) {

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /** Parses "namespace:path" (namespace "minecraft" when left out); null when the text is not an id. */
    public static ResourceLocation tryParse(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            return null;
        }
        return new ResourceLocation(namespace, path);
    }

    @Override
    public String toString() {
        return getNamespace + ":" + getPath;
    }
}
