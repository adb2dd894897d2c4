/*
 * Stand-in for TaCZ's IrisCompat (TaCZ is not served by any registry here): whether a shader
 * pack's shadow pass is drawing. No shader mod is loaded here, so no shadow pass runs.
 */
package com.tacz.guns.compat.iris;

public final class IrisCompat {
    private IrisCompat() {
    }

    public static boolean isRenderShadow() {
        return false;
    }
}
