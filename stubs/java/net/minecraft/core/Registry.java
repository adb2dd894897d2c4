/*
 * Stand-in for Minecraft's Registry (the game is not served by any registry here): values kept by
 * their resource location.
 */
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byKey = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new HashMap<>();

    public T register(ResourceLocation key, T value) {
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }

    public boolean containsKey(ResourceLocation key) {
        return byKey.containsKey(key);
    }

    public T get(ResourceLocation key) {
        return byKey.get(key);
    }
}
