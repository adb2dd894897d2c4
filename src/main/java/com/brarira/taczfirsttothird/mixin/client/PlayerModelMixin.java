/*
 * Hooks the end of the player model's animation setup so that, for a player whose body
 * PlayerBodyRender is drawing, GunReplay records the shoulders and refits the arms, and the
 * model's own arm and sleeve parts are hidden while the replay draws them.
 */
package com.brarira.taczfirsttothird.mixin.client;

import com.brarira.taczfirsttothird.client.render.GunReplay;
import com.brarira.taczfirsttothird.client.render.PlayerBodyRender;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerModel.class, priority = 900)
public abstract class PlayerModelMixin {

    /**
     * Injecting at TAIL means vanilla posing has already run and cannot overwrite these changes.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void taczfirsttothird$hideArms(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                           float ageInTicks, float headYaw, float headPitch, CallbackInfo ci) {
        // Non-players and players not being drawn keep vanilla arms untouched.
        if (!(entity instanceof Player player) || !PlayerBodyRender.drawing(player)) {
            return;
        }
        // The cast goes through Object because the mixin class is not a PlayerModel at compile
        // time.
        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        boolean replayed = GunReplay.ready(player);
        if (replayed) {
            GunReplay.captureShoulders(player, model);
            GunReplay.fitArms(player, model, headYaw, headPitch);
        }
        // Arms and sleeves are hidden while the gun replay is ready; otherwise they keep what the
        // renderer set from the player's skin settings.
        ModelPart[] parts = {model.leftArm, model.leftSleeve, model.rightArm, model.rightSleeve};
        for (ModelPart part : parts) {
            // Null parts are skipped instead of throwing.
            if (part != null) {
                // The renderer sets visibility before each draw, so a hide never carries over
                // stale from an earlier frame.
                part.visible = !replayed && part.visible;
            }
        }
    }
}
