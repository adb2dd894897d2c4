/*
 * The README example's game side, loaded through the transforming class loader: NeoForge's start
 * of the mod (its constructor with a real event bus and a container, its @EventBusSubscriber
 * classes on the game bus, the loader's events), then the game and a server on the stand-ins:
 * config, poses sent and relayed, and frames of two players drawn in third person.
 */
package example;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brarira.taczfirsttothird.TaczFirstToThird;
import com.brarira.taczfirsttothird.config.FirstToThirdConfig;
import com.brarira.taczfirsttothird.network.FirstToThirdNetwork;
import com.brarira.taczfirsttothird.network.PosePayload;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.event.TickAnimationEvent;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.FunctionalBedrockPart;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.pojo.display.gun.GunDisplay;
import com.tacz.guns.client.resource.pojo.display.gun.ShellEjection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Game {
    static final ResourceLocation CHANNEL = ResourceLocation.fromNamespaceAndPath("tacz_first_to_third", "pose");
    private static final GunItemRendererWrapper GUN_RENDERER = new GunItemRendererWrapper();
    /** Every gun model the displays built, in order; the last of a gun is the replay's copy. */
    static final Map<String, List<BedrockGunModel>> MODELS = new HashMap<>();
    /** What the animation scripts read: a tactical reload in progress and a shot to eject. */
    static boolean reloading;
    static boolean fire;
    private static int frameCount;
    static PlayerRenderer renderer;

    private Game() {
    }

    /** Runs the game; a second argument runs only the optional mods' scenes, with them loaded. */
    public static void main(String[] args) throws Exception {
        String modId = args[0];
        ModContainer container = start(modId);
        Item ak = gun("tacz:ak47", "tacz:rifle_default", true);
        Minecraft mc = Minecraft.getInstance();
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        if (args.length == 1) {
            config(container);
            jobs(mc, ak);
        }
        OptionalMods.run(mc, ak, args.length > 1);
    }

    private static void jobs(Minecraft mc, Item ak) throws Exception {
        Item glock = gun("tacz:glock_17", "tacz:pistol_default", true);
        Item broken = gun("tacz:broken", "tacz:rifle_default", false);
        ServerLevel server = new ServerLevel();
        UUID idA = UUID.nameUUIDFromBytes("alex".getBytes());
        UUID idB = UUID.nameUUIDFromBytes("blair".getBytes());
        ServerPlayer serverA = serverPlayer(server, idA, 1, 0);
        ServerPlayer serverB = serverPlayer(server, idB, 2, 3);
        ServerPlayer serverC = serverPlayer(server, UUID.nameUUIDFromBytes("casey".getBytes()), 3, 100);

        System.out.println("\n== Pose and network: Blair's client ==");
        Level levelB = new Level(true);
        LocalPlayer blair = local(levelB, idB, 2, 3);
        remote(levelB, idA, 1, 0);
        mc.level = levelB;
        mc.player = blair;
        System.out.println("upload without the server's channel: "
                + FirstToThirdNetwork.upload(new ClientPacketListener(Set.of()), null));
        blair.setMainHandItem(new ItemStack(glock));
        for (int i = 0; i < 4; i++) {
            frame(mc, List.of(), 0.5f);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            Thread.sleep(110);
        }
        System.out.println("glock draw animation triggered " + TimelessAPI.getGunDisplay(blair.getMainHandItem())
                .get().getAnimationStateMachine().getInputs().size() + " time(s) (DrawGate lets one through)");
        int uploads = 0;
        while (!PacketDistributor.SENT.isEmpty()) {
            PacketDistributor.Packet packet = PacketDistributor.SENT.poll();
            if (packet.target() == null) {
                uploads++;
                PayloadRegistrar.receive(packet.channel(), packet.bytes(), context(serverB));
            } else {
                RELAYED.add(packet);
            }
        }
        System.out.println("Blair uploaded " + uploads + " pose(s); server relayed " + countTo(serverA)
                + " to Alex (3 blocks) and " + countTo(serverC) + " to Casey (100 blocks)");
        malformed(serverB);

        System.out.println("\n== Alex's client ==");
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        Level levelA = new Level(true);
        LocalPlayer alex = local(levelA, idA, 1, 0);
        AbstractClientPlayer blairSeen = remote(levelA, idB, 2, 3);
        blairSeen.setMainHandItem(new ItemStack(glock));
        mc.level = levelA;
        mc.player = alex;
        for (PacketDistributor.Packet packet : RELAYED) {
            if (packet.target() == serverA) {
                PayloadRegistrar.receive(packet.channel(), packet.bytes(), context(alex));
            }
        }
        List<AbstractClientPlayer> both = List.of(alex, blairSeen);

        alex.setMainHandItem(ItemStack.EMPTY);
        report("empty hand, Blair's relayed glock pose", mc, both);
        alex.setMainHandItem(new ItemStack(ak));
        report("Alex draws the ak47 (no pose captured yet)", mc, both);
        report("ak47 pose captured", mc, both);
        Vector3f hip = muzzle(alex);
        alex.setSprinting(true);
        settle(mc, both, 4);
        report("Alex sprints", mc, both);
        System.out.println("  sprint carry moved the muzzle by " + fmt(muzzle(alex).sub(hip)) + " (model space, blocks)");
        ModConfigSpec.DoubleValue carry = (ModConfigSpec.DoubleValue) setting("gun.sprint_carry");
        carry.set(0.0);
        settle(mc, both, 4);
        report("gun.sprint_carry set to 0", mc, both);
        System.out.println("  muzzle now " + fmt(muzzle(alex).sub(hip)) + " from the hip hold");
        alex.setSprinting(false);
        ((ModConfigSpec.DoubleValue) setting("gun.raise")).set(0.25);
        settle(mc, both, 4);
        report("gun.raise set to 0.25", mc, both);
        System.out.println("  muzzle moved by " + fmt(muzzle(alex).sub(hip)) + " from the default raise");
        ((ModConfigSpec.DoubleValue) setting("gun.raise")).set(0.0625);

        reloading = true;
        IGunOperator.fromLivingEntity(alex).reloadState = new ReloadState(ReloadState.StateType.TACTICAL_RELOAD_FEEDING);
        settle(mc, both, 1);
        report("tactical reload takes the left hand out of view", mc, both);
        reloading = false;
        IGunOperator.fromLivingEntity(alex).reloadState = new ReloadState(ReloadState.StateType.NOT_RELOADING);
        settle(mc, both, 1);

        fire = true;
        report("Alex fires", mc, both);
        System.out.println("  casings on Alex's replayed ak47: " + shells("tacz:ak47")
                + ", on TaCZ's own ak47 model: " + MODELS.get("tacz:ak47").get(0).getShellRender(0).shells.size());

        alex.setMainHandItem(new ItemStack(broken));
        settle(mc, both, 1);
        report("Alex holds a gun whose model has no left hand bone", mc, both);
        alex.setMainHandItem(new ItemStack(ak));

        // Alex's client keeps drawing frames; Blair's relayed pose is not renewed.
        for (int i = 0; i < 7; i++) {
            frame(mc, both, 0.5f);
            Thread.sleep(100);
        }
        report("Blair's pose is 0.7 s old", mc, both);

        int copies = MODELS.get("tacz:glock_17").size();
        levelA.removeEntity(blairSeen);
        frame(mc, List.of(alex), 0.5f);
        levelA.addEntity(blairSeen);
        for (PacketDistributor.Packet packet : RELAYED) {
            if (packet.target() == serverA) {
                PayloadRegistrar.receive(packet.channel(), packet.bytes(), context(alex));
            }
        }
        report("Blair left and came back", mc, both);
        System.out.println("  glock models built before/after Blair left: " + copies + " / "
                + MODELS.get("tacz:glock_17").size() + " (the pruned replay was built again)");
    }

    /** NeoForge's start: a mod bus and container, the @Mod constructor, the subscribers, the loader's events. */
    static ModContainer start(String modId) throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, modBus);
        new TaczFirstToThird(modBus, container);
        for (Class<?> subscriber : subscribers()) {
            // Every annotated class goes on the game bus, whatever bus or side its annotation
            // names. NeoForge would instead put a subscriber marked for the mod bus on the mod
            // bus, and would skip one that is marked for the other side.
            NeoForge.EVENT_BUS.register(subscriber);
            System.out.println("[loader] registered subscriber " + subscriber.getSimpleName());
        }
        NeoForge.EVENT_BUS.register(TickAnimationEvent.class);
        for (ModConfig config : container.getConfigs()) {
            config.load();
            modBus.post(new ModConfigEvent.Loading(config));
        }
        modBus.post(new RegisterPayloadHandlersEvent());

        return container;
    }

    static final List<PacketDistributor.Packet> RELAYED = new ArrayList<>();
    /** Where each player's gun muzzle was last drawn. */
    static final Map<Player, Vector3f> MUZZLES = new HashMap<>();

    private static long countTo(ServerPlayer player) {
        return RELAYED.stream().filter(p -> p.target() == player).count();
    }

    /** The mod's client handlers, found as NeoForge finds them: by their annotation. */
    private static List<Class<?>> subscribers() throws Exception {
        Path root = Path.of(TaczFirstToThird.class.getResource("TaczFirstToThird.class").toURI()).getParent();
        Path classes = root.getParent().getParent().getParent();
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                String name = classes.relativize(file).toString().replace('/', '.').replace(".class", "");
                if (name.contains(".mixin.")) {
                    continue;
                }
                try {
                    Class<?> type = Class.forName(name, false, Game.class.getClassLoader());
                    if (type.isAnnotationPresent(EventBusSubscriber.class)) {
                        found.add(type);
                    }
                } catch (LinkageError skipped) {
                    // a compat class whose optional mod is not loaded
                }
            }
        }
        return found;
    }

    private static void config(ModContainer container) throws Exception {
        System.out.println("\n== Config ==");
        Path toml = Path.of(System.getProperty("user.dir"), "config", "tacz-first-to-third-client.toml");
        System.out.println("TOML written: " + Files.exists(toml) + " (" + Files.size(toml) + " bytes)");
        System.out.println("imported aim.lift=0.9 -> " + FirstToThirdConfig.aimLift() + " (clamped)");
        System.out.println("imported gun.forward=abc -> " + FirstToThirdConfig.gunForward() + " (reset to default)");
        System.out.println("per-gun override: ak47 scale " + FirstToThirdConfig.gunScale("tacz:ak47")
                + ", glock scale " + FirstToThirdConfig.gunScale("tacz:glock_17"));
        System.out.println("TOML holds lift = " + Files.readAllLines(toml).stream()
                .filter(l -> l.trim().startsWith("lift")).findFirst().orElse("?").trim());
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        ConfigurationScreen screen = (ConfigurationScreen) factory.createScreen(container, null);
        System.out.println("config screen: " + screen.getEntries().size() + " entries, first three:");
        screen.getEntries().stream().limit(3).forEach(e -> System.out.println("  " + e));
    }

    static ModConfigSpec.ConfigValue<?> setting(String path) {
        return FirstToThirdConfig.SPEC.getValues().stream()
                .filter(v -> String.join(".", v.getPath()).equals(path)).findFirst().orElseThrow();
    }

    /** A gun item with its display: a model, a texture and an animation script. */
    static Item gun(String id, String animator, boolean leftHand) {
        ResourceLocation gunId = ResourceLocation.tryParse(id);
        boolean rifle = animator.contains("rifle");
        BiConsumer<BedrockGunModel, GunAnimationStateContext> script = (model, ctx) -> {
            float t = frameCount * 0.3f;
            model.getNode("root").additionalQuaternion.rotationX(rifle ? 0.05f * (float) Math.sin(t) : -0.1f);
            BedrockPart left = model.getNode("lefthand_pos");
            if (left != null) {
                left.offsetY = reloading ? 1.5f : 0f;
            }
            if (fire) {
                fire = false;
                ctx.popShellFrom(0);
            }
        };
        GunDisplay display = new GunDisplay(() -> model(id, rifle, leftHand),
                ResourceLocation.fromNamespaceAndPath("tacz", "textures/" + gunId.getPath() + ".png"), script,
                new ShellEjection(new Vector3f(0.4f, 0.2f, 0f), new Vector3f(0.05f, 0.05f, 0.05f)),
                ResourceLocation.tryParse(animator));
        TimelessAPI.registerGunDisplay(gunId, GunDisplayInstance.create(gunId, display));
        Item item = new GunItem(gunId);
        IClientItemExtensions.register(item, new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return GUN_RENDERER;
            }
        });
        return item;
    }

    private static final class GunItem extends Item implements IGun {
        private final ResourceLocation id;

        GunItem(ResourceLocation id) {
            this.id = id;
        }

        @Override
        public ResourceLocation getGunId(ItemStack stack) {
            return id;
        }
    }

    /** A gun model in pixels: a body, sights, two hand bones, a shell bone and a muzzle. */
    static BedrockGunModel model(String id, boolean rifle, boolean leftHand) {
        BedrockGunModel model = new BedrockGunModel();
        BedrockPart root = model.add(new BedrockPart("root"), null);
        root.cubes.add(rifle ? new BedrockCubeBox(-1f, -2f, -16f, 1f, 2f, 4f) : new BedrockCubeBox(-1f, -2f, -6f, 1f, 1f, 2f));
        bone(model, new BedrockPart("idle_view"), 0f, -4f, 6f);
        bone(model, new BedrockPart("iron_view"), 0f, -3.5f, 4f);
        bone(model, new FunctionalBedrockPart("righthand_pos"), 0f, 3f, 2f);
        if (leftHand) {
            bone(model, new FunctionalBedrockPart("lefthand_pos"), 0f, 2f, rifle ? -9f : 1f);
        }
        bone(model, new FunctionalBedrockPart("shell"), 0.5f, 1f, -2f);
        if (rifle) {
            bone(model, new BedrockPart("magazine"), 0f, 3f, -5f);
        }
        bone(model, new BedrockPart("muzzle_pos"), 0f, 0f, rifle ? -18f : -7f);
        MODELS.computeIfAbsent(id, k -> new ArrayList<>()).add(model);
        return model;
    }

    private static void bone(BedrockGunModel model, BedrockPart part, float x, float y, float z) {
        part.x = x;
        part.y = y;
        part.z = z;
        model.add(part, "root");
    }

    static ServerPlayer serverPlayer(ServerLevel level, UUID id, int entityId, double x) {
        ServerPlayer player = new ServerPlayer(level, id);
        player.setId(entityId);
        player.setPos(x, 64, 0);
        return player;
    }

    static LocalPlayer local(Level level, UUID id, int entityId, double x) {
        return place(new LocalPlayer(level, id, new ClientPacketListener(Set.of(CHANNEL))), entityId, x);
    }

    static AbstractClientPlayer remote(Level level, UUID id, int entityId, double x) {
        return place(new AbstractClientPlayer(level, id), entityId, x);
    }

    /** Gives a player its entity id and puts it on the ground at x. */
    static <P extends AbstractClientPlayer> P place(P player, int entityId, double x) {
        player.setId(entityId);
        player.setPos(x, 64, 0);
        return player;
    }

    static IPayloadContext context(Player player) {
        return new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // The task runs at once on the calling thread, and the returned future is already
                // complete. NeoForge instead hands the work to the main thread, so a handler here
                // sees its effects before receive returns.
                task.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public Player player() {
                return player;
            }
        };
    }

    /** Payloads the codec must refuse: too many bones, and a bone whose rotation is not unit length. */
    private static void malformed(ServerPlayer from) {
        for (int bones : new int[] {300, 1}) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
            buf.writeVarInt(2);
            buf.writeUtf("tacz:glock_17", 128);
            buf.writeVarInt(bones);
            for (int i = 0; i < Math.min(bones, 1); i++) {
                buf.writeUtf("root", 64);
                for (int v = 0; v < 16; v++) {
                    buf.writeFloat(v >= 6 && v < 9 || v >= 13 ? 1f : v == 12 ? 0.9f : 0f);
                }
                buf.writeBoolean(true);
            }
            try {
                PayloadRegistrar.receive(CHANNEL, buf.toByteArray(), context(from));
                System.out.println("malformed payload (" + bones + " bone(s)) accepted?!");
            } catch (RuntimeException e) {
                System.out.println("malformed payload refused: " + e.getMessage());
            }
        }
    }

    /** One frame: the frame events around both players' renders, then a client tick. */
    static Buffers frame(Minecraft mc, List<AbstractClientPlayer> players, float partialTick) {
        frameCount++;
        mc.partialTick = partialTick;
        Buffers buffers = new Buffers();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(partialTick));
        for (AbstractClientPlayer player : players) {
            if (mc.level.getEntity(player.getId()) != null) {
                GunItemRendererWrapper.thirdPersonMuzzle = null;
                renderer(player).render(player, 0f, partialTick, new PoseStack(), buffers, 0xF000F0);
                buffers.bodies.put(player, bodyPose(player));
                if (GunItemRendererWrapper.thirdPersonMuzzle != null) {
                    MUZZLES.put(player, new Vector3f(GunItemRendererWrapper.thirdPersonMuzzle));
                }
            }
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(partialTick));
        // A client tick follows every frame, so ticks come as fast as frames do. Minecraft ticks
        // twenty times a second, whatever the frame rate.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        return buffers;
    }

    /** The players' renderer: the game's, or one an optional mod's run put in its place. */
    static PlayerRenderer renderer(Player player) {
        return renderer != null ? renderer : (PlayerRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
    }

    /** Frames that let the held item's animation and the replay catch up with a change. */
    static void settle(Minecraft mc, List<AbstractClientPlayer> players, int frames) {
        for (int i = 0; i < frames; i++) {
            frame(mc, players, 0.5f);
        }
    }

    /** Runs a frame and prints what each player was drawn with. */
    static void report(String what, Minecraft mc, List<AbstractClientPlayer> players) {
        Buffers buffers = frame(mc, players, 0.5f);
        System.out.println("-- " + what);
        for (AbstractClientPlayer player : players) {
            String name = player == mc.player ? "Alex" : "Blair";
            ItemStack held = player.getMainHandItem();
            String gun = held.isEmpty() ? "nothing" : ((IGun) held.getItem()).getGunId(held).getPath();
            int gunVertices = held.isEmpty() ? 0 : buffers.count(TimelessAPI.getGunDisplay(held).get().getModelTexture());
            int skin = buffers.count(player.getSkin().texture());
            String how = buffers.replayed.getOrDefault(player, false) ? "replayed" : "TaCZ's draw";
            System.out.println("  " + name + " holds " + gun + ": gun vertices " + gunVertices + ", skin vertices "
                    + skin + (gunVertices > 0 ? " (" + how + ")" : ""));
            Matrix4f body = buffers.bodies.get(player);
            List<BedrockGunModel> made = held.isEmpty() ? null : MODELS.get(((IGun) held.getItem()).getGunId(held).toString());
            if (body != null && made != null && made.size() > 1 && buffers.arms.containsKey(player)) {
                BedrockGunModel copy = made.get(made.size() - 1);
                for (String side : new String[] {"left", "right"}) {
                    Vector3f end = buffers.arms.get(player).get(side);
                    if (copy.getNode(side + "hand_pos") instanceof FunctionalBedrockPart grip) {
                        Vector3f at = new Matrix4f(body).invert().mul(grip.lastRender).getTranslation(new Vector3f());
                        System.out.println("    " + side + " arm end " + fmt(end) + ", grip " + fmt(at)
                                + ", apart " + String.format("%.3f", end.distance(at)));
                    }
                }
            }
        }
        if (reloading && buffers.arms.containsKey(players.get(0))) {
            Vector3f pouch = new Vector3f(FirstToThirdConfig.pouchX(), FirstToThirdConfig.pouchY(), FirstToThirdConfig.pouchZ());
            Vector3f hand = buffers.arms.get(players.get(0)).get("left");
            System.out.println("    Alex's pouch point (upright torso) " + fmt(pouch) + ", left arm end apart "
                    + String.format("%.3f", hand.distance(pouch)));
        }
    }

    /** Where the last drawn muzzle of this player's replayed gun sits in its body's model space. */
    static Vector3f muzzle(AbstractClientPlayer player) {
        return new Matrix4f(bodyPose(player)).invert().transformPosition(new Vector3f(MUZZLES.get(player)));
    }

    static int shells(String gun) {
        List<BedrockGunModel> made = MODELS.get(gun);
        return made.get(made.size() - 1).getShellRender(0).shells.size();
    }

    /** The player renderer's turn, flip and scale: the pose the body's parts are drawn in. */
    static Matrix4f bodyPose(AbstractClientPlayer player) {
        // The turn uses the head yaw with no partial-tick blend. The game's living-entity renderer
        // turns by the interpolated body yaw and also adds poses such as crouching, which this
        // matrix leaves out.
        return new Matrix4f().rotateY((float) Math.toRadians(180f - player.yHeadRot)).scale(-1f, -1f, 1f)
                .scale(0.9375f).translate(0f, -1.501f, 0f);
    }

    static String fmt(Vector3f v) {
        return String.format("(%.3f, %.3f, %.3f)", v.x, v.y, v.z);
    }

    /** Counts the vertices drawn with each texture, and where each player's arm parts end. */
    static final class Buffers implements MultiBufferSource {
        final Map<ResourceLocation, int[]> counts = new HashMap<>();
        final Map<Player, Matrix4f> bodies = new HashMap<>();
        final Map<Player, Boolean> replayed = new HashMap<>();
        final Map<Player, Integer> calls = new HashMap<>();
        final Map<Player, Map<String, Vector3f>> arms = new HashMap<>();

        int count(ResourceLocation texture) {
            return counts.getOrDefault(texture, new int[1])[0];
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Counts are kept per texture alone, so two render types that share a texture add to
            // one count.
            int[] count = counts.computeIfAbsent(type.texture(), k -> new int[1]);
            UUID owner = skinOwner(type);
            Player drawing = owner == null ? null : Minecraft.getInstance().level.getPlayerByUUID(owner);
            // The body takes the skin once; a replay asks for it again for each arm part it draws.
            if (drawing != null && calls.merge(drawing, 1, Integer::sum) > 1) {
                replayed.put(drawing, true);
                PlayerModel<?> model = renderer(drawing).getModel();
                arms.put(drawing, Map.of("left", end(model.leftArm), "right", end(model.rightArm)));
            }
            return new VertexConsumer() {
                @Override
                public void addVertex(float x, float y, float z, int color, float u, float v, int overlayUv, int lightUv,
                                      float nx, float ny, float nz) {
                    // Each vertex only adds one to its texture's count. Its position, colour,
                    // light and normal are dropped, where the game's buffers keep them for
                    // drawing.
                    count[0]++;
                }

                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    count[0]++;
                    return this;
                }

                // This setter and the ones after it ignore their arguments and only return this
                // for chaining. No vertex data is stored.
                @Override
                public VertexConsumer setColor(int r, int g, int b, int a) {
                    return this;
                }

                @Override
                public VertexConsumer setUv(float u, float v) {
                    return this;
                }

                @Override
                public VertexConsumer setUv1(int u, int v) {
                    return this;
                }

                @Override
                public VertexConsumer setUv2(int u, int v) {
                    return this;
                }

                @Override
                public VertexConsumer setNormal(float x, float y, float z) {
                    return this;
                }
            };
        }

        private static UUID skinOwner(RenderType type) {
            String path = type.texture().getPath();
            return path.startsWith("skins/") ? UUID.fromString(path.substring(6)) : null;
        }

        /** Where a laid arm part ends: 0.625 blocks along its +Y from its pivot. */
        static Vector3f end(ModelPart arm) {
            Vector3f axis = new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot).transform(new Vector3f(0f, 1f, 0f));
            return new Vector3f(arm.x, arm.y, arm.z).div(16f).fma(0.625f, axis);
        }
    }
}
