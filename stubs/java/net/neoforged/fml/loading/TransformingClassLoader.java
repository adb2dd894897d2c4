/*
 * Stand-in for NeoForge's transforming class loader (NeoForge is not served by any registry
 * here): loads the game, the mods and their stand-ins itself, child first, handing each class's
 * bytes to Mixin's transformer so the mods' mixins are applied. Classes of an optional mod that
 * the game does not report as loaded (stubs.mods, as ModList reads it) are not found, as when
 * that mod is absent.
 */
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransformingClassLoader extends ClassLoader {
    /** Packages left to the parent: the JDK and the libraries the loader itself runs on. */
    private static final List<String> PARENT = List.of("java.", "javax.", "jdk.", "sun.", "org.spongepowered.",
            "org.objectweb.", "org.slf4j.", "com.google.", "com.electronwill.", "net.neoforged.bus.",
            "net.jodah.", "net.neoforged.api.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "net.neoforged.fml.loading.");
    /** Each optional mod's packages, by its mod id. */
    private static final Map<String, List<String>> OPTIONAL = Map.of(
            "entity_model_features", List.of("traben.entity_model_features."),
            "playeranimator", List.of("dev.kosmx.playerAnim."),
            "leaningornot", List.of("com.brarira.leaningornot."),
            "lrtactical", List.of("me.xjqsh.lrtactical."));

    /** The optional mods reported as loaded when this game started (stubs.mods, as ModList reads it). */
    private final Set<String> loaded = Set.of(System.getProperty("stubs.mods", "").split(","));

    public TransformingClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            for (String prefix : PARENT) {
                if (name.startsWith(prefix)) {
                    return super.loadClass(name, resolve);
                }
            }
            for (Map.Entry<String, List<String>> mod : OPTIONAL.entrySet()) {
                if (!loaded.contains(mod.getKey())
                        && mod.getValue().stream().anyMatch(name::startsWith)) {
                    throw new ClassNotFoundException(name + " (mod " + mod.getKey() + " is not loaded)");
                }
            }
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = define(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private Class<?> define(String name) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = LoaderMixinService.transformer.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
