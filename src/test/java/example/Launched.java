package example;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLLoader;

/**
 * Starts the mod once per test run as the example does (mixins applied, mod constructed,
 * subscribers registered, loader events posted) in a fresh game folder whose old properties file
 * is imported, then runs test bodies inside that game's class loader.
 */
final class Launched {
    private static ClassLoader loader;
    private static ClassLoader withMods;

    private Launched() {
    }

    /** Runs the static no-argument method {@code body} of {@code test} as loaded in the game. */
    static void run(Class<?> test, String body) throws Throwable {
        run(game(), test, body);
    }

    /** Runs {@code body} in a second game whose ModList reports the optional mods as loaded. */
    static synchronized void runWithMods(Class<?> test, String body) throws Throwable {
        if (withMods == null) {
            game();
            System.setProperty("stubs.mods", FirstToThirdExample.OPTIONAL_MODS);
            try {
                withMods = FMLLoader.loader("tacz_first_to_third.mixins.json");
                start(withMods);
            } finally {
                System.clearProperty("stubs.mods");
            }
        }
        run(withMods, test, body);
    }

    private static void run(ClassLoader game, Class<?> test, String body) throws Throwable {
        try {
            Method method = game.loadClass(test.getName()).getDeclaredMethod(body);
            method.setAccessible(true);
            method.invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static synchronized ClassLoader game() throws Exception {
        if (loader == null) {
            Path game = Files.createTempDirectory("tacz-first-to-third-test");
            Files.createDirectories(game.resolve("config"));
            Files.writeString(game.resolve("config/tacz-first-to-third.properties"), String.join("\n",
                    "aim.lift=0.9", "gun.forward=abc", "arm.tether=no", "gun.follow=0.5",
                    "gun.tacz\\:ak47.r6.scale_v018=2.0", "gun.tacz\\:glock_17.r6.scale_v018=0.5",
                    "gun.tacz\\:glock_17.r6.offset_x=far", ""));
            System.setProperty("user.dir", game.toString());
            loader = FMLLoader.loader("tacz_first_to_third.mixins.json");
            start(loader);
        }
        return loader;
    }

    /** Starts the mod; the game's ModList reads which optional mods are loaded as it starts. */
    private static void start(ClassLoader game) throws Exception {
        Class.forName("net.neoforged.fml.ModList", true, game);
        Method start = game.loadClass("example.Game").getDeclaredMethod("start", String.class);
        start.setAccessible(true);
        start.invoke(null, "tacz_first_to_third");
    }
}
