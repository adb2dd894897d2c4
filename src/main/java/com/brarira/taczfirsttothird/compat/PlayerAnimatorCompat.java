/*
 * Reads playerAnimator's running animation through reflection: whether a player is animated, the
 * body's rotation from that animation, and resetting model part bends. resolve looks up the core
 * handles once under a lock, and animatedPlayer, assigned last, marks success. resolveBend builds
 * on resolve and caches the bend helper separately. Each public method returns null, false or does
 * nothing when the mod is absent, its API differs, or a reflective call throws.
 */
package com.brarira.taczfirsttothird.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;
import org.slf4j.Logger;

public final class PlayerAnimatorCompat {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set before the lookups run, so they happen once whether they succeed or fail.
     */
    private static volatile boolean resolved;
    /**
     * Non-null only when every core handle resolved.
     */
    private static Class<?> animatedPlayer;
    private static Method animation, active, transform, x, y, z;
    private static Object rotation, zero;

    private static volatile boolean bendResolved;
    private static Object bendHelper;
    private static Method bend;

    private PlayerAnimatorCompat() {}

    /**
     * Callers read the plain fields only after passing through this synchronized method, so they
     * see the values written here.
     */
    private static synchronized boolean resolve() {
        if (!resolved) {
            resolved = true;
            try {
                Class<?> player = Class.forName("dev.kosmx.playerAnim.impl.IAnimatedPlayer");
                Class<?> processor = Class.forName("dev.kosmx.playerAnim.core.impl.AnimationProcessor");
                Class<?> type = Class.forName("dev.kosmx.playerAnim.api.TransformType");
                Class<?> vec = Class.forName("dev.kosmx.playerAnim.core.util.Vec3f");
                animation = player.getMethod("playerAnimator_getAnimation");
                active = processor.getMethod("isActive");
                transform = processor.getMethod("get3DTransform", String.class, type, vec);
                rotation = type.getField("ROTATION").get(null);
                zero = vec.getField("ZERO").get(null);
                x = vec.getMethod("getX");
                y = vec.getMethod("getY");
                z = vec.getMethod("getZ");
                animatedPlayer = player;
            } catch (ClassNotFoundException ignored) {
                // playerAnimator is not installed
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOGGER.warn("playerAnimator found but its API didn't match; its animations won't be accounted for", e);
            }
        }
        return animatedPlayer != null;
    }

    /**
     * Returns the animation processor only when the player is an animated player and the processor
     * reports active; otherwise null, including when either call throws.
     */
    private static Object running(Player player) {
        if (player == null || !resolve() || !animatedPlayer.isInstance(player)) return null;
        try {
            Object applier = animation.invoke(player);
            // Boolean.TRUE.equals treats a null isActive result as inactive.
            return applier != null && Boolean.TRUE.equals(active.invoke(applier)) ? applier : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static boolean animated(Player player) {
        return running(player) != null;
    }

    public static Vector3f bodyRotation(Player player) {
        Object applier = running(player);
        if (applier == null) return null;
        try {
            // Passes the cached ROTATION constant and ZERO vector for the "body" part.
            Object turn = transform.invoke(applier, "body", rotation, zero);
            // Each component goes through number, so a non-numeric getter result becomes 0.
            Vector3f out = new Vector3f(number(x.invoke(turn)), number(y.invoke(turn)), number(z.invoke(turn)));
            // A rotation with any NaN or infinite component is dropped.
            return Float.isFinite(out.x) && Float.isFinite(out.y) && Float.isFinite(out.z) ? out : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Null parts are skipped, and the first failing call abandons the remaining parts.
     */
    public static void unbend(ModelPart... parts) {
        if (!resolveBend()) return;
        for (ModelPart part : parts) {
            if (part == null) continue;
            try {
                // a null bend pair resets the part to straight
                bend.invoke(bendHelper, part, null);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return;
            }
        }
    }

    private static synchronized boolean resolveBend() {
        if (!bendResolved) {
            bendResolved = true;
            // The bend handles are only looked up when the core API resolved, since they share its
            // packages.
            if (resolve()) {
                try {
                    Class<?> helper = Class.forName("dev.kosmx.playerAnim.impl.animation.IBendHelper");
                    Class<?> pair = Class.forName("dev.kosmx.playerAnim.core.util.Pair");
                    bend = helper.getMethod("bend", ModelPart.class, pair);
                    bendHelper = helper.getField("INSTANCE").get(null);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    // Cleared so a partly resolved lookup never counts as ready.
                    bend = null;
                    LOGGER.warn("playerAnimator's bend API didn't match; animated arms may keep an elbow bend", e);
                }
            }
        }
        return bend != null && bendHelper != null;
    }

    private static float number(Object value) {
        // Null or non-Number values read as 0.
        return value instanceof Number n ? n.floatValue() : 0f;
    }
}
