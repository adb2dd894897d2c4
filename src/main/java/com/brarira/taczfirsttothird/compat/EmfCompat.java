/*
 * Keeps per-player timestamps of recent renders and registers, through reflection, EMF callbacks
 * that read them. recordFrame marks each rendered player as owned by TaCZ or not; initialize is
 * called repeatedly, retries at most every 2 seconds, and resolves the Method handles the
 * callbacks share through volatile static fields. Either a vanilla-model condition or, with
 * keep_animation and EMF's body check, the animation hook is installed, plus the pose and aim
 * animation variables.
 */
package com.brarira.taczfirsttothird.compat;

import com.brarira.taczfirsttothird.client.anim.AimTracker;
import com.brarira.taczfirsttothird.config.FirstToThirdConfig;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;

/**
 * Interop for Entity Model Features, wired by reflection and only when the mod is present.
 *
 * <ol>
 *   <li><b>Animation variables</b> {@code tacz_pose_active}, {@code tacz_aiming} and
 *       {@code tacz_aim_progress} for packs to read.</li>
 *   <li><b>Vanilla-model condition</b> for players whose arms TaCZ owns, or, with
 *       keep_animation, an animation hook that lays the arms after EMF animates.</li>
 * </ol>
 */
public final class EmfCompat {
    /**
     * Class names are held as strings so nothing from EMF loads unless initialize finds it.
     */
    private static final String API = "traben.entity_model_features.EMFAnimationApi";
    private static final String ENTITY = "traben.entity_model_features.utils.EMFEntity";
    private static final String SOURCE = "tacz_first_to_third";

    private static final long FRESH_NANOS = 900_000_000L;   // how long a recorded frame counts as current
    private static final long RETRY_NANOS = 2_000_000_000L; // pause between lookup attempts

    /**
     * OWNED holds the last time TaCZ owned a player's arms, SEEN the last time the player was
     * rendered at all.
     */
    private static final Map<UUID, Long> OWNED = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> SEEN = new ConcurrentHashMap<>();
    /**
     * Null when EMF is absent or lacks isModelAnimatedByEMF.
     */
    private static volatile Method animatedByEmf;

    private EmfCompat() {
    }

    /**
     * Records that a player was rendered this frame; a non-null pose marks TaCZ as owning
     * the player's arms, a null one clears the mark.
     */
    public static void recordFrame(UUID player, Object pose) {
        if (player == null) return;
        long now = System.nanoTime();
        SEEN.put(player, now);
        if (pose != null) OWNED.put(player, now);
        else OWNED.remove(player);
        // Stale entries, over 0.9 s old, are pruned from both maps only once SEEN exceeds 512
        // players.
        if (SEEN.size() > 512) {
            SEEN.values().removeIf(seen -> now - seen > FRESH_NANOS);
            OWNED.values().removeIf(seen -> now - seen > FRESH_NANOS);
        }
    }

    public static void clear() {
        OWNED.clear();
        SEEN.clear();
    }

    /** Without EMF this is always false. */
    public static boolean isAnimatedByEmf(Object model) {
        // Read once into a local so a concurrent reset cannot null it between the check and the
        // call.
        Method check = animatedByEmf;
        if (check == null || model == null) return false;
        try {
            // Any result other than Boolean.TRUE, and any failure, reads as false.
            return Boolean.TRUE.equals(check.invoke(null, model));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** True once the arm-laying hook is registered. */
    public static boolean armHook() {
        return armHook;
    }

    public static synchronized void initialize() {
        // Done once the pose variable is registered and either the vanilla-model condition or,
        // with keep_animation, the arm hook is in place.
        boolean done = poseVariable && (vanillaCondition || (FirstToThirdConfig.keepAnimation() && armHook));
        long now = System.nanoTime();
        // A finished setup, or a call before nextTry, returns at once.
        if (done || now < nextTry) return;
        nextTry = now + RETRY_NANOS;
        try {
            Class<?> api = Class.forName(API);
            // Both lookups are required; a failure here jumps to the outer catch, which resets all
            // three handles.
            currentEntity = api.getMethod("getCurrentEntity");
            entityUuid = Class.forName(ENTITY).getMethod("etf$getUuid");
            try {
                // Optional: its absence only steers the choice between vanilla condition and arm
                // hook.
                animatedByEmf = api.getMethod("isModelAnimatedByEMF",
                        Class.forName("net.minecraft.client.model.EntityModel"));
            } catch (LinkageError | ReflectiveOperationException noReferenceCheck) {
                animatedByEmf = null;
            }
            // Vanilla-model substitution is used when keep_animation is off or the body check is missing.
            if (!vanillaCondition && (!FirstToThirdConfig.keepAnimation() || animatedByEmf == null)) {
                // EMF then asks owned() for each entity it would animate.
                vanillaCondition = attempt(() -> {
                    api.getMethod("registerVanillaModelCondition", Function.class)
                            .invoke(null, (Function<Object, Boolean>) EmfCompat::owned);
                    System.out.println("[TaCZ ThirdPerson] EMF vanilla-model substitution registered (fa.keep_animation=false or body API unavailable)");
                });
            }
            // Otherwise the arms are laid after EMF animates the player.
            if (!armHook && FirstToThirdConfig.keepAnimation() && animatedByEmf != null) {
                // A false return from register is turned into an exception so attempt records
                // failure and a later call retries.
                armHook = attempt(() -> {
                    Object added = Class.forName("com.brarira.taczfirsttothird.compat.EmfArmHook")
                            .getMethod("register").invoke(null);
                    if (!Boolean.TRUE.equals(added)) {
                        throw new ReflectiveOperationException("EMF refused the animation hook");
                    }
                    System.out.println("[TaCZ ThirdPerson] EMF animation hook registered: arms are laid after EMF animates");
                });
            }
            if (!poseVariable) {
                // The flag reads whether the entity EMF is currently animating is owned.
                poseVariable = attempt(() -> {
                    Method flag = api.getMethod("registerSingletonAnimationVariable",
                            String.class, String.class, String.class, BooleanSupplier.class);
                    flag.invoke(null, SOURCE, "tacz_pose_active",
                            "True while TaCZ owns this player's third-person arms",
                            (BooleanSupplier) EmfCompat::currentOwned);
                    System.out.println("[TaCZ ThirdPerson] EMF animation variable registered (keep_animation="
                            + FirstToThirdConfig.keepAnimation() + ")");
                });
            }
            if (!aimVariables) {
                // Both a Boolean and a Float variable are needed, so two overloads of the same API
                // method are looked up.
                aimVariables = attempt(() -> {
                    Method flag = api.getMethod("registerSingletonAnimationVariable",
                            String.class, String.class, String.class, BooleanSupplier.class);
                    Method number = api.getMethod("registerSingletonAnimationVariable",
                            String.class, String.class, String.class, Supplier.class);
                    // Registered under both the bare and the "var." prefixed name.
                    for (String name : new String[] { "tacz_aiming", "var.tacz_aiming" }) {
                        flag.invoke(null, SOURCE, name,
                                "True while the current TaCZ player is aiming",
                                (BooleanSupplier) EmfCompat::aiming);
                    }
                    for (String name : new String[] { "tacz_aim_progress", "var.tacz_aim_progress" }) {
                        number.invoke(null, SOURCE, name,
                                "TaCZ aiming progress 0..1",
                                (Supplier<Float>) EmfCompat::aimProgress);
                    }
                    System.out.println("[TaCZ ThirdPerson] EMF aim variables registered (tacz_aiming / tacz_aim_progress)");
                });
            }
        } catch (LinkageError | ReflectiveOperationException ignored) {
            // EMF is missing or incompatible; the lookup is retried later.
            currentEntity = null;
            entityUuid = null;
            animatedByEmf = null;
        }
    }

    /**
     * Lets the registration lambdas throw reflective exceptions.
     */
    private interface Step {
        void run() throws ReflectiveOperationException;
    }

    /**
     * Turns a step into a success flag; a false flag keeps that step eligible on the next retry.
     */
    private static boolean attempt(Step step) {
        try {
            step.run();
            return true;
        } catch (LinkageError | ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * True only when the entity's UUID was owned within the last 0.9 s; a wrong entity type reads
     * as false.
     */
    private static boolean owned(Object entity) {
        Method uuid = entityUuid;
        if (entity == null || uuid == null) return false;
        try {
            Long seen = uuid.invoke(entity) instanceof UUID id ? OWNED.get(id) : null;
            return seen != null && System.nanoTime() - seen < FRESH_NANOS;
        } catch (LinkageError | IllegalArgumentException | ReflectiveOperationException invalidEntity) {
            return false;
        }
    }

    /**
     * Null when the currentEntity handle is not resolved.
     */
    private static Object current() throws ReflectiveOperationException {
        Method method = currentEntity;
        return method == null ? null : method.invoke(null);
    }

    private static boolean currentOwned() {
        try {
            return owned(current());
        } catch (LinkageError | IllegalArgumentException | ReflectiveOperationException invalidTarget) {
            return false;
        }
    }

    /** Aiming progress of the entity EMF is animating, 0 when it is not a player. */
    private static float aimProgress() {
        try {
            return current() instanceof Player player ? AimTracker.progress(player) : 0.0f;
        } catch (Throwable ignored) {
            return 0.0f;
        }
    }

    /** Aiming once the progress reaches the configured threshold. */
    private static boolean aiming() {
        return aimProgress() >= FirstToThirdConfig.aimWinkThreshold();
    }

    /**
     * Written by initialize and read from EMF callbacks, hence volatile.
     */
    private static volatile Method currentEntity;
    private static volatile Method entityUuid;
    private static volatile boolean poseVariable;
    private static volatile boolean aimVariables;
    private static volatile boolean vanillaCondition;
    private static volatile boolean armHook;
    /**
     * Only touched inside the synchronized initialize, so it needs no volatile.
     */
    private static long nextTry;
}
