/*
 * Stand-in for TaCZ's ThirdPersonMuzzleParticleManager (TaCZ is not served by any registry here):
 * the entity whose gun is being drawn, for muzzle effects.
 */
package com.tacz.guns.client.particle;

import net.minecraft.world.entity.Entity;

public final class ThirdPersonMuzzleParticleManager {
    public static Entity currentEntity;

    private ThirdPersonMuzzleParticleManager() {
    }
}
