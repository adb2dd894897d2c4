/*
 * Stand-in for TaCZ's ShellEjection (TaCZ is not served by any registry here): how fast a gun
 * throws its casings, with a random spread added to each throw.
 */
package com.tacz.guns.client.resource.pojo.display.gun;

import java.util.Random;

import org.joml.Vector3f;

public class ShellEjection {
    private final Vector3f initialVelocity;
    private final Vector3f randomVelocity;
    private final Random random = new Random();

    public ShellEjection(Vector3f initialVelocity, Vector3f randomVelocity) {
        this.initialVelocity = initialVelocity;
        this.randomVelocity = randomVelocity;
    }

    public Vector3f getInitialVelocity() {
        return initialVelocity;
    }

    /** The initial velocity with each axis moved by up to the random spread either way. */
    public Vector3f getRandomVelocity() {
        return new Vector3f(
                initialVelocity.x() + (random.nextFloat() * 2f - 1f) * randomVelocity.x(),
                initialVelocity.y() + (random.nextFloat() * 2f - 1f) * randomVelocity.y(),
                initialVelocity.z() + (random.nextFloat() * 2f - 1f) * randomVelocity.z());
    }
}
