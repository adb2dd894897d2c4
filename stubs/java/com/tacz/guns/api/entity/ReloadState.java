/*
 * Stand-in for TaCZ's ReloadState (TaCZ is not served by any registry here): where a shooter is in
 * a reload.
 */
package com.tacz.guns.api.entity;

public class ReloadState {
    private final StateType stateType;

    public ReloadState(StateType stateType) {
        this.stateType = stateType;
    }

    public StateType getStateType() {
        return stateType;
    }

    public enum StateType {
        NOT_RELOADING,
        EMPTY_RELOAD_FEEDING,
        TACTICAL_RELOAD_FEEDING;

        public boolean isReloading() {
            return this != NOT_RELOADING;
        }
    }
}
