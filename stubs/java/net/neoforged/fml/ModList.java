/*
 * Stand-in for NeoForge's ModList (NeoForge is not served by any registry here): which mods are
 * loaded. The ids come from the system property "stubs.mods" (comma separated), read once.
 */
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList(Set.of(System.getProperty("stubs.mods", "").split(",")));
    private final Set<String> loaded;

    private ModList(Set<String> loaded) {
        this.loaded = loaded;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
