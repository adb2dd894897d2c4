/*
 * Computes a per-player aim value on every call. raw() reads the client-predicted aiming progress
 * for the local player and the server-synced progress for everyone else. progress() clamps that
 * reading to [0, 1] and moves the stored sample toward it by a time-scaled step. Samples live in
 * one static map keyed by UUID, shared by all callers and emptied by clear().
 */
package com.brarira.taczfirsttothird.client.anim;

import com.brarira.taczfirsttothird.config.FirstToThirdConfig;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.entity.IGunOperator;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The ADS progress players' guns are animated with, low-passed per player so it changes smoothly
 * instead of jumping between sampled values.
 */
public final class AimTracker {
    private static final Map<UUID, Sample> SAMPLES = new HashMap<>();
    private static long debugAt;

    private record Sample(float value, long time) {
    }

    private AimTracker() {
    }

    public static void clear() {
        SAMPLES.clear();
    }

    /** Smooth ADS progress in {@code [0, 1]}; 0 when there is no player or aim tracking is disabled. */
    public static float progress(Player player) {
        if (player == null || !FirstToThirdConfig.aimEnabled()) {
            return 0.0F;
        }
        float target = raw(player);
        // NaN or infinite raw progress becomes 0, so it cannot poison the blend.
        target = Float.isFinite(target) ? Math.max(0.0F, Math.min(1.0F, target)) : 0.0F;

        long now = System.nanoTime();
        Sample last = SAMPLES.get(player.getUUID());
        float value;
        // A player's first sample snaps straight to the target with no easing.
        if (last == null) {
            value = target;
        } else {
            // Elapsed seconds are capped at 0.2, so a long gap cannot produce a huge jump. The
            // step fraction dt * smoothing is capped at 1. For example, dt 0.05 s with smoothing
            // 10 moves halfway: 0.2 + (1 - 0.2) * 0.5 = 0.6.
            float dt = Math.min(0.2F, (now - last.time()) / 1.0E9F);
            value = last.value() + (target - last.value()) * Math.min(1.0F, dt * FirstToThirdConfig.aimSmoothing());
            // Never let a non-finite value into the stored sample.
            if (!Float.isFinite(value)) {
                value = target;
            }
        }
        SAMPLES.put(player.getUUID(), new Sample(value, now));
        // Once more than 256 players are stored, the whole map is dropped, so every player's next
        // call snaps to its target again.
        if (SAMPLES.size() > 256) {
            SAMPLES.clear();
        }
        // One shared timestamp limits the debug print to once per second across all players.
        if (FirstToThirdConfig.aimDebug() && now - debugAt > 1_000_000_000L) {
            debugAt = now;
            System.out.println("[TaCZ ThirdPerson][aim] target=" + target + " smoothed=" + value);
        }
        return value;
    }

    private static float raw(Player player) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only the local player has client-predicted progress. If that lookup throws, the synced
        // value below is used instead.
        if (player instanceof LocalPlayer local && player == minecraft.player) {
            try {
                return IClientPlayerGunOperator.fromLocalPlayer(local)
                        .getClientAimingProgress(minecraft.getTimer().getGameTimeDeltaPartialTick(true));
            } catch (Throwable ignored) {
                // Fall through to the server-synced value.
            }
        }
        try {
            // Covers other players and the fallback from above. Any Throwable here yields 0.
            return IGunOperator.fromLivingEntity(player).getSynAimingProgress();
        } catch (Throwable ignored) {
            return 0.0F;
        }
    }
}
