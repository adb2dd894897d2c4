/*
 * The README example's scenes of the optional mods: one local player in third person, run once
 * without them and once with their stand-ins loaded (stubs.mods). What only exists with a mod
 * loaded is in LoadedMods, which is only loaded then; Mods is the plain game without them.
 */
package example;

import com.brarira.taczfirsttothird.compat.EjectCompat;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.joml.Vector3f;

final class OptionalMods {
    private OptionalMods() {
    }

    static void run(Minecraft mc, Item ak, boolean loaded) throws Exception {
        System.out.println("\n== Optional mods " + (loaded ? "loaded: " + System.getProperty("stubs.mods") : "not loaded") + " ==");
        Mods mods = loaded ? (Mods) Class.forName("example.LoadedMods").getDeclaredConstructor().newInstance() : new Mods();
        Level level = new Level(true);
        LocalPlayer alex = mods.player(level, UUID.nameUUIDFromBytes("alex".getBytes()));
        mc.level = level;
        mc.player = alex;
        Game.renderer = mods.renderer();
        List<AbstractClientPlayer> one = List.of(alex);
        alex.setMainHandItem(new ItemStack(ak));
        Game.settle(mc, one, 4);
        Game.report("Alex holds the ak47", mc, one);
        System.out.println("  EMF: " + mods.emf());
        Vector3f still = Game.muzzle(alex);

        mods.animate(alex, true);
        Game.settle(mc, one, 2);
        System.out.println("  PlayerAnimator turns the body by 0.5 rad: muzzle moved by " + Game.fmt(Game.muzzle(alex).sub(still))
                + ", elbow bends left after the arms are laid: " + mods.bends());
        mods.animate(alex, false);

        mods.lean(alex, 20f);
        Game.settle(mc, one, 2);
        System.out.println("  Leaning or Not leans 20 degrees: muzzle moved by " + Game.fmt(Game.muzzle(alex).sub(still)));
        ModConfigSpec.DoubleValue roll = (ModConfigSpec.DoubleValue) Game.setting("gun.torso_roll");
        roll.set(0.5);
        Game.settle(mc, one, 2);
        System.out.println("  with gun.torso_roll 0.5: muzzle moved by " + Game.fmt(Game.muzzle(alex).sub(still)));
        roll.set(1.0);
        mods.lean(alex, 0f);

        LrRenderer lr = new LrRenderer();
        Vector3f thrown = null;
        for (String name : new String[] {"throwable", "knife"}) {
            alex.setMainHandItem(new ItemStack(mods.lrItem(name, name.equals("knife"), lr)));
            Game.settle(mc, one, 3);
            Game.Buffers buffers = Game.frame(mc, one, 0.5f);
            boolean replayed = buffers.replayed.getOrDefault(alex, false);
            Vector3f hand = replayed ? buffers.arms.get(alex).get("right") : null;
            System.out.println("  LR Tactical " + name + ": item vertices " + buffers.count(lr.texture)
                    + (hand == null ? ", drawn by its own renderer" : ", replayed on its renderer's model, right arm end "
                    + Game.fmt(hand) + (thrown == null ? "" : ", moved by " + Game.fmt(new Vector3f(hand).sub(thrown)))));
            thrown = hand;
        }

        alex.setMainHandItem(new ItemStack(ak));
        Game.settle(mc, one, 3);
        int before = Game.shells("tacz:ak47");
        Game.fire = true;
        Game.settle(mc, one, 2);
        RandomSource random = RandomSource.create(7);
        System.out.println("  ejection mod asks: casing at " + EjectCompat.casing(alex) + " moving "
                + EjectCompat.casingVelocity(alex, random) + ", magazine at " + EjectCompat.magazine(alex)
                + " moving " + EjectCompat.magazineVelocity(alex, random));
        System.out.println("  casings added to Alex's replayed ak47 by the shot: " + (Game.shells("tacz:ak47") - before));
        Game.renderer = null;
    }

    /** The game without the optional mods: a plain player and renderer, no lean, plain items. */
    static class Mods {
        LocalPlayer player(Level level, UUID id) {
            return Game.local(level, id, 1, 1);
        }

        PlayerRenderer renderer() {
            return null;
        }

        String emf() {
            return "not loaded, the model is posed by the game alone";
        }

        void animate(LocalPlayer player, boolean on) {
        }

        String bends() {
            return "none (no PlayerAnimator)";
        }

        void lean(AbstractClientPlayer player, float degrees) {
        }

        Item lrItem(String name, boolean melee, LrRenderer renderer) {
            return LrRenderer.register(new Item(), renderer);
        }
    }

    /** An animated item's renderer, as LR Tactical builds on TaCZ's: its own model and state machine. */
    static final class LrRenderer extends GunItemRendererWrapper {
        final BedrockGunModel model = Game.model("lrtactical:item", false, true);
        final ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("lrtactical", "textures/item.png");
        final LuaAnimationStateMachine<GunAnimationStateContext> machine = new LuaAnimationStateMachine<>(
                new GunAnimationStateContext(null), ctx -> model.getNode("root").additionalQuaternion.rotationX(0.2f));

        static Item register(Item item, LrRenderer renderer) {
            IClientItemExtensions.register(item, new IClientItemExtensions() {
                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    return renderer;
                }
            });
            return item;
        }

        @Override
        public BedrockGunModel getModel(ItemStack stack) {
            return model;
        }

        @Override
        public LuaAnimationStateMachine<GunAnimationStateContext> getStateMachine(ItemStack stack) {
            return machine;
        }

        @Override
        public void updateContext(GunAnimationStateContext context, ItemStack stack, Player player, float partialTicks) {
        }

        @Override
        public ResourceLocation getTextureLocation(ItemStack stack) {
            return texture;
        }
    }
}
