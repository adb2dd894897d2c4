/*
 * Stand-in for NeoForge's Dist (NeoForge is not served by any registry here): which side runs.
 */
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
