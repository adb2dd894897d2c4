/*
 * Stand-in for the platform agent NeoForge's loader gives Mixin (NeoForge is not served by any
 * registry here): it tells Mixin the game runs as a client, so the mixins configs' "client"
 * lists are applied.
 */
package net.neoforged.fml.loading;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

public class LoaderSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        return "CLIENT";
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }
}
