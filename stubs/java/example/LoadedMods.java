/*
 * The README example's host part for the optional mods' stand-ins, loaded only when ModList
 * reports them: a player PlayerAnimator animates, a player model EMF animates as it is drawn
 * (Leaning or Not's EMF hook leaning its body), and LR Tactical items.
 */
package example;

import com.brarira.leaningornot.client.ClientLeaningData;
import com.brarira.leaningornot.compat.EmfLeanCompat;

import dev.kosmx.playerAnim.core.impl.AnimationProcessor;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import me.xjqsh.lrtactical.api.item.ICustomItem;
import me.xjqsh.lrtactical.api.item.IMeleeWeapon;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

import traben.entity_model_features.EMFAnimationApi;
import traben.entity_model_features.models.animation.state.EMFEntityRenderState;
import traben.entity_model_features.models.parts.EMFModelPartRoot;
import traben.entity_model_features.utils.EMFEntity;

final class LoadedMods extends OptionalMods.Mods {
    private final IBendHelper.Bends bends = (IBendHelper.Bends) IBendHelper.INSTANCE;
    private final EmfRenderer renderer = new EmfRenderer();
    /** What an EMF animation read of the mod's pose variable while animating Alex. */
    private Object poseActive;

    LoadedMods() {
        EmfLeanCompat.hook();
        EMFAnimationApi.registerAnimationHook(new EMFAnimationApi.EMFAnimationHook() {
            @Override
            public void onAnimationEnd(AnimationContext context, boolean cancelled) {
                Supplier<Object> variable = EMFAnimationApi.VARIABLES.get("tacz_pose_active");
                poseActive = variable == null ? null : variable.get();
            }
        });
    }

    @Override
    LocalPlayer player(Level level, UUID id) {
        return Game.place(new AnimatedPlayer(level, id), 1, 1);
    }

    @Override
    PlayerRenderer renderer() {
        return renderer;
    }

    @Override
    String emf() {
        EmfModel model = (EmfModel) renderer.getModel();
        return "animation variables " + EMFAnimationApi.VARIABLES.keySet() + ", tacz_pose_active read during Alex's pass: "
                + poseActive + "; its pass moved the left arm end from " + Game.fmt(model.before) + " to " + Game.fmt(model.after);
    }

    @Override
    void animate(LocalPlayer player, boolean on) {
        AnimationProcessor animation = ((AnimatedPlayer) player).animation;
        if (on) {
            animation.play(new Vec3f(0f, 0.5f, 0f));
            bends.bend(renderer.getModel().leftArm, new Pair<>(0f, 0.8f));
            bends.bend(renderer.getModel().rightArm, new Pair<>(0f, 0.8f));
        } else {
            animation.stop();
        }
    }

    @Override
    String bends() {
        return bends.bent.size() + " of 2";
    }

    @Override
    void lean(AbstractClientPlayer leaning, float degrees) {
        ClientLeaningData.lean(leaning, degrees);
    }

    @Override
    Item lrItem(String name, boolean melee, OptionalMods.LrRenderer lr) {
        Item item = melee ? new Melee(name) : new Custom(name);
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("lrtactical", name), item);
        return OptionalMods.LrRenderer.register(item, lr);
    }

    /** A player as PlayerAnimator and EMF make it: animated, and readable by EMF. */
    private static final class AnimatedPlayer extends LocalPlayer implements IAnimatedPlayer, EMFEntity {
        final AnimationProcessor animation = new AnimationProcessor();

        AnimatedPlayer(Level level, UUID id) {
            super(level, id, new ClientPacketListener(Set.of(Game.CHANNEL)));
        }

        @Override
        public AnimationProcessor playerAnimator_getAnimation() {
            return animation;
        }

        @Override
        public UUID etf$getUuid() {
            return getUUID();
        }
    }

    /** The player renderer with a model that EMF animates as it is drawn. */
    private static final class EmfRenderer extends PlayerRenderer {
        EmfRenderer() {
            super(false);
            model = new EmfModel();
            EMFAnimationApi.animateModel(model);
        }
    }

    private static final class EmfModel extends PlayerModel<AbstractClientPlayer> {
        private AbstractClientPlayer entity;
        /** Where the left arm ended before and after EMF's last animation pass. */
        private Vector3f before, after;

        EmfModel() {
            super(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64).bakeRoot(), false);
        }

        @Override
        public void setupAnim(AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float headYaw, float headPitch) {
            entity = player;
            super.setupAnim(player, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch);
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
            before = Game.Buffers.end(leftArm);
            EMFAnimationApi.animate(entity, new EMFModelPartRoot(Map.of("body", body, "head", head,
                    "left_arm", leftArm, "right_arm", rightArm)), new EMFEntityRenderState(false));
            after = Game.Buffers.end(leftArm);
            super.renderToBuffer(pose, consumer, light, overlay, color);
        }
    }

    private static class Custom extends Item implements ICustomItem {
        private final String name;

        Custom(String name) {
            this.name = name;
        }

        @Override
        public ResourceLocation getId(ItemStack stack) {
            return ResourceLocation.fromNamespaceAndPath("lrtactical", "standard_" + name);
        }
    }

    private static final class Melee extends Custom implements IMeleeWeapon {
        Melee(String name) {
            super(name);
        }
    }
}
