/*
 * Stand-in for NeoForge's ConfigurationScreen (NeoForge is not served by any registry here): lists
 * every entry of a mod's configs with the title its translation key has in the mod's en_us lang
 * file, and its current value.
 */
package net.neoforged.neoforge.client.gui;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    private final List<String> entries = new ArrayList<>();

    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(parent);
        Map<String, String> lang = lang(container.getModId());
        for (ModConfig config : container.getConfigs()) {
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                String key = value.getTranslationKey();
                entries.add(String.join(".", value.getPath()) + " \"" + lang.getOrDefault(key, key) + "\" = " + value.get());
            }
        }
    }

    /** One line per entry: its path, its title and its value. */
    public List<String> getEntries() {
        return entries;
    }

    private static Map<String, String> lang(String modId) {
        String file = "/assets/" + modId + "/lang/en_us.json";
        try (InputStream in = ConfigurationScreen.class.getResourceAsStream(file)) {
            if (in == null) {
                return Map.of();
            }
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() { }.getType());
        } catch (java.io.IOException e) {
            return Map.of();
        }
    }
}
