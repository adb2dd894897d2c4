/*
 * Stand-in for NeoForge's ModConfig (NeoForge is not served by any registry here): a registered
 * config spec with its file in the config folder.
 */
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public ModContainer getContainer() {
        return container;
    }

    public String getFileName() {
        return fileName;
    }

    /** Loads the file from the config folder, writing it with defaults when it is missing. */
    public void load() {
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }
}
