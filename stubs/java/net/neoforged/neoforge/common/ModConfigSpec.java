/*
 * Stand-in for NeoForge's ModConfigSpec (NeoForge is not served by any registry here): declared
 * entries with defaults, bounds, comments and translation keys, held in a TOML file that
 * night-config reads and writes. Loading puts every missing, mistyped or out-of-range entry back
 * to its default and saves the file.
 */
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    public boolean isLoaded() {
        return file != null;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** Reads the file, creating it and its folder when missing, and corrects invalid entries. */
    public void load(Path path) {
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().build();
        config.load();
        // Only declared entries are checked, so keys in the file that no entry declares stay in it
        // and are saved back, whereas NeoForge's spec correction removes such unknown entries.
        for (ConfigValue<?> value : values) {
            Object raw = config.get(value.path);
            if (!value.valid.test(raw)) {
                config.set(value.path, value.fallback);
            }
            config.setComment(value.path, value.comment);
        }
        file = config;
        save();
    }

    public void save() {
        file.save();
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T fallback;
        private final String comment;
        private final String translationKey;
        private final Predicate<Object> valid;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, T fallback, String comment, String translationKey, Predicate<Object> valid) {
            this.path = List.copyOf(path);
            this.fallback = fallback;
            this.comment = comment;
            this.translationKey = translationKey;
            this.valid = valid;
        }

        public List<String> getPath() {
            return path;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            return convert(spec.file.get(path));
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        public void set(T value) {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot set config value before config is loaded");
            }
            spec.file.set(path, value);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double fallback, String comment, String key, Predicate<Object> valid) {
            super(path, fallback, comment, key, valid);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean fallback, String comment, String key) {
            super(path, fallback, comment, key, raw -> raw instanceof Boolean);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;
        private String translation;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        public DoubleValue defineInRange(List<String> path, double fallback, double min, double max) {
            String text = comment + "\nRange: " + min + " ~ " + max;
            return add(new DoubleValue(path, fallback, text, translation, raw -> raw instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max));
        }

        public BooleanValue define(List<String> path, boolean fallback) {
            return add(new BooleanValue(path, fallback, comment, translation));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            translation = null;
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }
}
