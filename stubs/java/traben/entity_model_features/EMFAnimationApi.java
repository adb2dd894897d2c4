/*
 * Stand-in for Entity Model Features' EMFAnimationApi (EMF is not served by any registry here):
 * the hooks, model conditions and animation variables other mods register, and one animation pass
 * over a model root that runs them. The host calls animate where EMF would animate a model.
 */
package traben.entity_model_features;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;
import traben.entity_model_features.models.animation.state.EMFEntityRenderState;
import traben.entity_model_features.models.parts.EMFModelPartRoot;

public final class EMFAnimationApi {
    private static final List<EMFAnimationHook> HOOKS = new ArrayList<>();
    private static final List<Function<Object, Boolean>> VANILLA_CONDITIONS = new ArrayList<>();
    /** Each registered variable by name, read as EMF's animation expressions would read it. */
    public static final Map<String, Supplier<Object>> VARIABLES = new LinkedHashMap<>();
    private static final List<EntityModel<?>> ANIMATED = new ArrayList<>();
    private static Entity current;

    private EMFAnimationApi() {
    }

    public static boolean registerAnimationHook(EMFAnimationHook hook) {
        return hook != null && HOOKS.add(hook);
    }

    @SuppressWarnings("unchecked")
    public static void registerVanillaModelCondition(Function<?, Boolean> condition) {
        VANILLA_CONDITIONS.add((Function<Object, Boolean>) condition);
    }

    public static void registerSingletonAnimationVariable(String source, String name, String explanation,
                                                          BooleanSupplier value) {
        VARIABLES.put(name, value::getAsBoolean);
    }

    public static void registerSingletonAnimationVariable(String source, String name, String explanation,
                                                          Supplier<Float> value) {
        VARIABLES.put(name, value::get);
    }

    public static Object getCurrentEntity() {
        return current;
    }

    public static boolean isModelAnimatedByEMF(EntityModel<?> model) {
        return ANIMATED.contains(model);
    }

    /** Whether EMF leaves this entity's model vanilla because a registered condition asks it to. */
    public static boolean keepsVanilla(Entity entity) {
        return VANILLA_CONDITIONS.stream().anyMatch(condition -> Boolean.TRUE.equals(condition.apply(entity)));
    }

    /** Puts a model under EMF's animation, as a resource pack with a model for it would. */
    public static void animateModel(EntityModel<?> model) {
        ANIMATED.add(model);
    }

    /** One animation pass over an entity's model root, ended by every registered hook. */
    public static void animate(Entity entity, EMFModelPartRoot root, EMFEntityRenderState state) {
        current = entity;
        try {
            EMFAnimationHook.AnimationContext context = new EMFAnimationHook.AnimationContext(state, root);
            for (EMFAnimationHook hook : HOOKS) {
                hook.onAnimationEnd(context, false);
            }
        } finally {
            current = null;
        }
    }

    public abstract static class EMFAnimationHook {
        public abstract void onAnimationEnd(AnimationContext context, boolean cancelled);

        public record AnimationContext(EMFEntityRenderState activeState, EMFModelPartRoot animatingModelRoot) {
        }
    }
}
