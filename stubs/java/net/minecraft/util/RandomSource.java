/*
 * Stand-in for Minecraft's RandomSource (the game is not served by any registry here).
 */
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    double nextDouble();

    float nextFloat();

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }
        };
    }
}
