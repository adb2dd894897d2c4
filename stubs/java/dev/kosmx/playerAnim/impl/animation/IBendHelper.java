/*
 * Stand-in for PlayerAnimator's IBendHelper (PlayerAnimator is not served by any registry here):
 * the bend (axis, angle) of each bent model part; a null bend makes the part straight.
 */
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.core.util.Pair;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

public interface IBendHelper {
    IBendHelper INSTANCE = new Bends();

    void bend(ModelPart part, Pair<Float, Float> bend);

    final class Bends implements IBendHelper {
        public final Map<ModelPart, Pair<Float, Float>> bent = new HashMap<>();

        @Override
        public void bend(ModelPart part, Pair<Float, Float> bend) {
            if (bend == null) {
                bent.remove(part);
            } else {
                bent.put(part, bend);
            }
        }
    }
}
