/*
 * Stand-in for NeoForge's FMLEnvironment (NeoForge is not served by any registry here): this runs
 * as a client.
 */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
