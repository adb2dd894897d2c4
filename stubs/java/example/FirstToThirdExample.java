/*
 * The README example: the host's part, not the mod's. It reads the mod's neoforge.mods.toml,
 * starts Mixin with the mixins config named there, and runs Game through the transforming class
 * loader, which starts the mod as NeoForge does and plays the game's side on the stand-ins.
 * It runs the game twice: all jobs without the optional mods, then their scenes with their
 * stand-ins reported as loaded.
 */
package example;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLLoader;

public final class FirstToThirdExample {
    /** The optional mods whose stand-ins the second game reports as loaded. */
    static final String OPTIONAL_MODS = "entity_model_features,playeranimator,leaningornot,lrtactical,taczeject";

    private FirstToThirdExample() {
    }

    public static void main(String[] args) throws Exception {
        Config mods = Config.inMemory();
        try (Reader in = new InputStreamReader(FirstToThirdExample.class.getResourceAsStream("/META-INF/neoforge.mods.toml"),
                StandardCharsets.UTF_8)) {
            new TomlParser().parse(in, mods, ParsingMode.REPLACE);
        }
        List<Config> entries = mods.get("mods");
        List<Config> mixins = mods.get("mixins");
        String modId = entries.get(0).get("modId");
        String[] configs = mixins.stream().map(m -> (String) m.get("config")).toArray(String[]::new);
        System.out.println("[loader] mods.toml: mod " + modId + ", mixins " + String.join(", ", configs));

        // A fresh game folder, so the first run imports the old properties file.
        Path game = Path.of("target", "example-run").toAbsolutePath();
        if (Files.exists(game)) {
            try (Stream<Path> walk = Files.walk(game)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/tacz-first-to-third.properties"), String.join("\n",
                "aim.lift=0.9", "gun.forward=abc", "arm.tether=yes", "gun.tacz\\:ak47.r6.scale_v018=0.5", ""));
        // The game folder is the working directory the game reads its config folder from.
        System.setProperty("user.dir", game.toString());
        FMLLoader.launch("example.Game", new String[] {modId}, configs);
        // The game again, with the optional mods' stand-ins reported as loaded, for their scenes.
        System.setProperty("stubs.mods", OPTIONAL_MODS);
        FMLLoader.launch("example.Game", new String[] {modId, "optional"}, configs);
    }
}
