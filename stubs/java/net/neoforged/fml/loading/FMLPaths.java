/*
 * Stand-in for NeoForge's FMLPaths (NeoForge is not served by any registry here): the game folder
 * is the working directory, and the config folder sits in it.
 */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Path.of(System.getProperty("user.dir", ".")).resolve(relative);
    }
}
