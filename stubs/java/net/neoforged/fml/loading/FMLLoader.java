/*
 * Stand-in for NeoForge's FMLLoader (NeoForge is not served by any registry here): starts Mixin
 * with this loader's service, adds the mixins configs the mods name, and runs a main class
 * through the transforming class loader.
 */
package net.neoforged.fml.loading;

import java.lang.reflect.Method;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class FMLLoader {
    private FMLLoader() {
    }

    public static void launch(String mainClass, String[] args, String... mixinConfigs) throws Exception {
        loader(mixinConfigs).loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Starts Mixin with the given configs and returns the class loader that applies them. */
    public static ClassLoader loader(String... mixinConfigs) throws Exception {
        MixinBootstrap.init();
        for (String config : mixinConfigs) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        TransformingClassLoader loader = new TransformingClassLoader(FMLLoader.class.getClassLoader());
        LoaderMixinService.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        return loader;
    }
}
