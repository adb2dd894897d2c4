/*
 * Stand-in for TaCZ's IGunOperator (TaCZ is not served by any registry here): a living entity's
 * synced gun state, its aiming progress and its reload state. The host sets them on the state
 * that fromLivingEntity hands out.
 */
package com.tacz.guns.api.entity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public interface IGunOperator {
    Map<LivingEntity, State> STATES = new WeakHashMap<>();

    float getSynAimingProgress();

    ReloadState getSynReloadState();

    static State fromLivingEntity(LivingEntity entity) {
        return STATES.computeIfAbsent(entity, key -> new State());
    }

    final class State implements IGunOperator {
        public float aimingProgress;
        public ReloadState reloadState = new ReloadState(ReloadState.StateType.NOT_RELOADING);

        @Override
        public float getSynAimingProgress() {
            return aimingProgress;
        }

        @Override
        public ReloadState getSynReloadState() {
            return reloadState;
        }
    }
}
