/*
 * Stand-in for TaCZ's IClientPlayerGunOperator (TaCZ is not served by any registry here): the
 * local player's client-predicted aiming, eased from the last tick's progress to this one's.
 */
package com.tacz.guns.api.client.gameplay;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.LocalPlayer;

public interface IClientPlayerGunOperator {
    Map<LocalPlayer, State> STATES = new WeakHashMap<>();

    float getClientAimingProgress(float partialTicks);

    static State fromLocalPlayer(LocalPlayer player) {
        return STATES.computeIfAbsent(player, key -> new State());
    }

    final class State implements IClientPlayerGunOperator {
        public float aimingProgressO;
        public float aimingProgress;

        @Override
        public float getClientAimingProgress(float partialTicks) {
            return aimingProgressO + (aimingProgress - aimingProgressO) * partialTicks;
        }
    }
}
