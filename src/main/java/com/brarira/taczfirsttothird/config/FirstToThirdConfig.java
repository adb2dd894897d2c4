/*
 * Declares every client setting of the mod as an entry in a NeoForge ModConfigSpec and exposes
 * each one through a static getter. Each Range or Toggle constructor defines its entry on the
 * shared BUILDER and adds itself to SETTINGS while the static fields initialize, so SPEC has to be
 * built after the last setting field. register() records whether the TOML file already exists.
 * Only on a first run does it copy matching keys from the older properties file into the spec and
 * save. Getters return the loaded value, or the declared default before the spec loads; the four
 * per-gun getters also check the properties file for an override.
 */
package com.brarira.taczfirsttothird.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * All of the mod's settings. On the first run the values are seeded from the old properties file.
 */
public final class FirstToThirdConfig {
    /**
     * register() uses this name both to detect a first run and as the registered file name, so the
     * two checks always refer to the same file.
     */
    public static final String FILE_NAME = "tacz-first-to-third-client.toml";
    /**
     * Prefix for each entry's translation key; the setting key is appended, so "arm.tether"
     * becomes "tacz_first_to_third.configuration.arm.tether".
     */
    private static final String LANG = "tacz_first_to_third.configuration.";
    /**
     * Read once, at class load, from the config folder under the process working directory rather
     * than the loader's config path; a missing or unreadable file yields an empty Properties, so
     * every lookup returns null.
     */
    private static final Properties FILE = read(Path.of(System.getProperty("user.dir", "."), "config", "tacz-first-to-third.properties"));

    /**
     * Every Range and Toggle defines into this one builder as its field initializes, so the order
     * of the fields below is the order the entries are defined in.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Holds each setting in declaration order so importProperties can walk all of them.
     */
    private static final List<Setting> SETTINGS = new ArrayList<>();

    private static final Toggle TETHER = new Toggle("arm.tether", true, "Keep the shoulders on the body and pull the gun to where the hands can reach. Off = the old free-floating arms.");
    /**
     * Range arguments are key, default, min, max and comment. A min of -1 lets a negative value
     * pass validation, and the comment says a negative value means no limit.
     */
    private static final Range LIMIT_IN = new Range("arm.limit_in", 0.0, -1, 2, "How far (blocks) the shoulder may move into the body. Negative = no limit.");
    private static final Range LIMIT_OUT = new Range("arm.limit_out", 0.03, -1, 2, "How far (blocks) the shoulder may move out from the body. Negative = no limit.");
    private static final Range LIMIT_UP = new Range("arm.limit_up", 0.10, -1, 2, "How far (blocks) the shoulder may rise. Negative = no limit.");
    private static final Range LIMIT_DOWN = new Range("arm.limit_down", 0.0, -1, 2, "How far (blocks) the shoulder may drop. Negative = no limit.");
    private static final Range LIMIT_BACK = new Range("arm.limit_back", 0.10, -1, 2, "How far (blocks) the shoulder may slide back. Negative = no limit.");
    private static final Range LIMIT_FORWARD = new Range("arm.limit_forward", 0.10, -1, 2, "How far (blocks) the shoulder may slide forward. Negative = no limit.");
    private static final Range TORSO_GAP = new Range("arm.torso_gap", 0.03, -1, 0.5, "How far (blocks) in front of the chest a hand is kept, so it never goes into or behind the torso. Negative = off.");
    private static final Range GRIP_TWIST = new Range("arm.grip_twist", 1.0, 0, 1, "How much (0-1) the arms twist about their length when the gun cants as a whole (crouch tilts, inspects that roll the gun), as the first-person arms do. A grip the gun holds at an angle doesn't twist them. 0 = always held flat.");
    private static final Range ANCHOR_FORWARD = new Range("arm.anchor_forward", 0.0625, -0.3, 0.3, "How far (blocks) ahead of the model's shoulder the arm anchor sits. The limits are measured from it.");
    private static final Range PITCH_DOWN = new Range("gun.pitch_down", 25.0, -1, 90, "How far (degrees) the gun and arms follow the head when looking down. Negative = all the way.");
    private static final Range RAISE = new Range("gun.raise", 0.0625, -0.3, 0.3, "How far (blocks) the gun sits above the hands' grip point.");
    private static final Range FORWARD = new Range("gun.forward", 0.0625, -0.3, 0.3, "How far (blocks) the gun is held out from the chest, ahead of where the animation puts it.");
    private static final Range FOLLOW = new Range("gun.follow", 1.0, 0, 1, "How strongly (0-1) the gun is pulled to where the tethered hands can reach.");
    private static final Range FOLLOW_MAX = new Range("gun.follow_max", 0.15, 0, 1, "The furthest (blocks) the gun may be pulled toward the hands.");
    private static final Range HAND_GAP = new Range("gun.hand_gap", 0.125, -1, 1, "The furthest (blocks) the gun may sit from the hand holding it. Beyond that it is pulled back at once. Negative = no limit.");
    private static final Range SPRINT_CARRY = new Range("gun.sprint_carry", 1.0, 0, 1, "While sprinting, how far (0-1) the gun is brought to the carry TaCZ's own third-person run uses: rifles across the chest, muzzle angled to the side; pistols low in front. 0 = held out as in first person.");
    private static final Range SPRINT_STYLE = new Range("gun.sprint_style", 0.5, 0, 1, "Which sprint carry (0-1): 0 = the gun hand low in front of the chest, the gun turned as its run animation has it; 1 = TaCZ's own third-person run carry (rifles across the chest, muzzle angled to the side; pistols low in front). In between blends the two.");
    private static final Range TORSO_CLEAR = new Range("gun.torso_clear", 0.0, -1, 0.5, "How far (blocks) in front of the chest the gun model is kept: if any part of it goes into the torso, the gun (and the hands on it) is moved out, and the support arm may reach a little further across the body. Negative = off.");
    private static final Toggle TURN_BODY = new Toggle("gun.turn_body", true, "Turn the whole body to face where you look while holding a gun, as TaCZ's own third person does, so the gun can't swing into it.");
    private static final Range TORSO_ROLL = new Range("gun.torso_roll", 1.0, 0, 1, "How much (0-1) the gun and shoulders follow the torso when another mod rolls it to the side (leaning mods such as Leaning or Not).");

    /**
     * The four r6 gun placement settings are also read per gun by gunScale and the gunOffset
     * getters, through Range.get(String).
     */
    private static final Range GUN_X = new Range("r6.offset_x", 0.0, -0.8, 0.8, "Move every gun sideways in third person (blocks).");
    private static final Range GUN_Y = new Range("r6.offset_y", 0.0, -0.8, 0.8, "Move every gun up or down in third person (blocks).");
    private static final Range GUN_Z = new Range("r6.offset_z", 0.0, -0.8, 0.8, "Move every gun forward or back in third person (blocks).");
    /**
     * The key string is stored and looked up exactly as written, both in the TOML and in the
     * properties file.
     */
    private static final Range GUN_SCALE = new Range("r6.scale_v018", 0.605, 0.3, 1.25, "Third-person gun scale.");
    private static final Range RIGHT_SWING = new Range("r6.v018.right_strength", 0.61, 0, 1, "How much (0-1) the right arm swings from the gun's grip toward its shoulder.");
    private static final Range RIGHT_SWING_ANGLE = new Range("r6.v018.right_angle", 25.5, 0, 50, "The most (degrees) the right arm swings toward its shoulder.");
    private static final Range LEFT_SWING = new Range("r6.v018.left_strength", 0.29, 0, 1, "How much (0-1) the left arm swings from the gun's grip toward its shoulder.");
    private static final Range LEFT_SWING_ANGLE = new Range("r6.v018.left_angle", 14.5, 0, 45, "The most (degrees) the left arm swings toward its shoulder.");

    private static final Toggle POUCH = new Toggle("reload.pouch", true, "On tactical reloads, send the support hand and its mag to a belt pouch when the animation takes it out of view.");
    private static final Range POUCH_X = new Range("reload.pouch_x", 0.22, -0.6, 0.6, "Where the pouch is, blocks from the top centre of the torso, toward the player's left.");
    private static final Range POUCH_Y = new Range("reload.pouch_y", 0.68, 0.0, 1.0, "Where the pouch is, blocks down from the top of the torso.");
    private static final Range POUCH_Z = new Range("reload.pouch_z", -0.2, -0.6, 0.6, "Where the pouch is, blocks toward the player's back.");

    private static final Toggle AIM = new Toggle("aim.enabled", true, "Play the aim-down-sights pose in third person.");
    private static final Toggle AIM_ANCHOR = new Toggle("aim.anchor", true, "Hold the gun by its sight, the way TaCZ does in first person: sliding from the hip sight to the iron sight or scope as you aim.");
    private static final Range AIM_LIFT = new Range("aim.lift", 0.0, -0.4, 0.4, "How far (blocks) the hands rise while aiming.");
    private static final Range AIM_FORWARD = new Range("aim.forward", 0.0, -0.4, 0.4, "How far (blocks) the hands move forward while aiming.");
    private static final Range AIM_INWARD = new Range("aim.inward", 0.0, -0.3, 0.3, "How far (blocks) the hands move toward the body's centre while aiming.");
    private static final Range AIM_SHOULDER_LIFT = new Range("aim.shoulder_lift", 0.0, -0.4, 0.4, "How far (blocks) the shoulders rise while aiming.");
    private static final Range AIM_SMOOTHING = new Range("aim.smoothing", 14.0, 1.0, 60.0, "How quickly the pose moves in and out of aiming. Higher = snappier.");
    private static final Range AIM_WINK = new Range("aim.wink_threshold", 0.5, 0, 1, "How far into aiming (0-1) the tacz_aiming variable for Fresh Animations models turns on (used for winks and the like).");
    private static final Toggle AIM_DEBUG = new Toggle("aim.debug", false, "Log the aim progress once a second.");

    private static final Toggle KEEP_ANIMATION = new Toggle("fa.keep_animation", true, "Follow a Fresh Animations body instead of swapping in the vanilla model while the gun is drawn. Takes effect after a restart.");
    private static final Range BODY_STRENGTH = new Range("fa.body_strength", 1.0, 0, 1, "How much (0-1) the gun and arms follow a Fresh Animations body.");
    private static final Range GUN_BOB = new Range("fa.gun_bob", 0.5, 0, 1, "How much (0-1) the gun bobs with the Fresh Animations body.");
    private static final Range GUN_SWAY = new Range("fa.gun_sway", 0.0, 0, 1, "How much (0-1) the gun sways with the Fresh Animations body.");
    private static final Toggle PRONE_FIX = new Toggle("fa.prone_fix", true, "Turn the gun and arms with the body when lying prone.");
    private static final Range PRONE_STRENGTH = new Range("fa.prone_strength", 1.0, -1, 1, "How much (-1 to 1) of the prone body's tilt the gun follows.");
    private static final Range PRONE_LIFT = new Range("fa.prone_lift", 0.0, -1, 1, "How far (blocks) the gun is raised while prone.");
    private static final Toggle PRONE_DEBUG = new Toggle("fa.prone_debug", false, "Log the prone correction.");

    /**
     * Built after every setting field because build() only takes the entries defined so far; a
     * setting field placed after this line would not be part of SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private FirstToThirdConfig() {
    }

    public static void register(ModContainer container, IEventBus modBus) {
        // Captured before the config is registered and loaded, while the absence of the file still
        // marks a first run.
        boolean fresh = !Files.exists(FMLPaths.CONFIGDIR.get().resolve(FILE_NAME));
        // Loading fires for each config the mod registers, so the listener compares specs by
        // identity and acts only for this one.
        modBus.addListener((ModConfigEvent.Loading event) -> {
            // Only a first run imports, so on later runs edits to the properties file no longer
            // change the TOML values.
            if (fresh && event.getConfig().getSpec() == SPEC)
                importProperties();
        });
        // Registered as a CLIENT config, so these values are per player.
        container.registerConfig(ModConfig.Type.CLIENT, SPEC, FILE_NAME);
    }

    /**
     * Applies every legacy value that exists and saves once at the end.
     */
    private static void importProperties() {
        boolean changed = false;
        // The non-short-circuit |= makes sure every setting's load() runs even after an earlier
        // one returned true.
        for (Setting setting : SETTINGS)
            changed |= setting.load();
        // With no legacy file or no recognised keys, nothing changed, so the freshly created file
        // is not written again.
        if (changed)
            SPEC.save();
    }

    /**
     * Loads a properties file, or returns an empty set when the path is not a regular file.
     */
    private static Properties read(Path file) {
        Properties values = new Properties();
        if (Files.isRegularFile(file))
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
                values.load(in);
            } catch (IOException | IllegalArgumentException ignored) {
            }
        return values;
    }

    /**
     * Turns a text value into a number held inside [min, max]. Null, unparseable or non-finite
     * text gives the fallback. For example, " 0.2 " gives 0.2; "1.5" with max 0.5 is clamped to
     * 0.5; "NaN" or "abc" gives the fallback.
     */
    private static double parse(String raw, double fallback, double min, double max) {
        if (raw == null)
            return fallback;
        try {
            double value = Double.parseDouble(raw.trim());
            return Double.isFinite(value) ? Math.min(max, Math.max(min, value)) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Splits the dotted key into a nested TOML path, so "r6.v018.right_angle" becomes [r6, v018,
     * right_angle] and lands in table r6.v018.
     */
    private static List<String> path(String key) {
        return Arrays.asList(key.split("\\."));
    }

    private interface Setting {
        /**
         * Import a value from the old properties file, if present. Returns true when one was applied.
         */
        boolean load();
    }

    /**
     * A numeric setting with inclusive bounds, used both for the TOML entry and for clamping text
     * read from the properties file.
     */
    private static final class Range implements Setting {
        private final String key;
        private final double fallback;
        private final double min;
        private final double max;
        private final ModConfigSpec.DoubleValue value;

        Range(String key, double fallback, double min, double max, String comment) {
            this.key = key;
            this.fallback = fallback;
            this.min = min;
            this.max = max;
            // defineInRange makes the loaded config hold values inside [min, max]; the same bounds
            // are passed to parse for imported text.
            this.value = BUILDER.comment(comment).translation(LANG + key)
                    .defineInRange(path(key), fallback, min, max);
            SETTINGS.add(this);
        }

        /**
         * Until SPEC is loaded, this returns the declared default instead of reading the entry;
         * the double is narrowed to float for the callers.
         */
        float get() {
            return (float) (SPEC.isLoaded() ? value.get() : fallback);
        }

        /**
         * The global value unless "gun.<id>.<key>" overrides it in the properties file.
         */
        float get(String gun) {
            // Checked on every call and never copied into the TOML. For example, gun "ak" with the
            // key "r6.scale_v018" looks up "gun.ak.r6.scale_v018", and a value of 2.0 comes back
            // as 1.25.
            String raw = FILE.getProperty("gun." + gun + "." + key);
            // Override text that cannot be parsed falls back to the current global value, not to
            // the declared default.
            return raw == null ? get() : (float) parse(raw, get(), min, max);
        }

        @Override
        public boolean load() {
            // Looked up under the bare key, such as "aim.lift", with no gun prefix.
            String raw = FILE.getProperty(key);
            if (raw == null)
                return false;
            // Any value that is present counts as applied: out-of-range text is clamped, and
            // unparseable text resets the entry to its declared default.
            value.set(parse(raw, fallback, min, max));
            return true;
        }
    }

    /**
     * An on/off setting whose legacy import accepts only a few fixed spellings.
     */
    private static final class Toggle implements Setting {
        private final String key;
        private final boolean fallback;
        private final ModConfigSpec.BooleanValue value;

        Toggle(String key, boolean fallback, String comment) {
            this.key = key;
            this.fallback = fallback;
            this.value = BUILDER.comment(comment).translation(LANG + key).define(path(key), fallback);
            SETTINGS.add(this);
        }

        boolean get() {
            // Like Range.get, this returns the declared default until SPEC has loaded.
            return SPEC.isLoaded() ? value.get() : fallback;
        }

        @Override
        public boolean load() {
            String raw = FILE.getProperty(key);
            if (raw == null)
                return false;
            // Matching ignores case and surrounding space, so " YES " sets true.
            switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "true", "1", "yes" -> value.set(true);
                case "false", "0", "no" -> value.set(false);
                // Unrecognised text leaves the entry unchanged and does not count as a change, so
                // on its own it does not trigger a save.
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    // Per-weapon options use "gun.<id>.<key>" in the properties file and fall back to the global value above.
    public static float gunScale(String gun) {
        // Reads the per-gun override for this gun id if present, otherwise the global scale.
        return GUN_SCALE.get(gun);
    }

    public static float gunOffsetX(String gun) {
        // Like gunScale, each offset checks "gun.<id>.<key>" before the global value.
        return GUN_X.get(gun);
    }

    public static float gunOffsetY(String gun) {
        return GUN_Y.get(gun);
    }

    public static float gunOffsetZ(String gun) {
        return GUN_Z.get(gun);
    }

    public static boolean keepAnimation() {
        // Reads the live config value each call; the setting's own comment says the effect needs a
        // restart.
        return KEEP_ANIMATION.get();
    }

    public static float bodyStrength() {
        return BODY_STRENGTH.get();
    }

    public static float gunBob() {
        return GUN_BOB.get();
    }

    public static float gunSway() {
        return GUN_SWAY.get();
    }

    public static boolean proneFix() {
        return PRONE_FIX.get();
    }

    public static float proneStrength() {
        // The range runs from -1 to 1, so a negative strength is a valid stored value.
        return PRONE_STRENGTH.get();
    }

    public static float proneLift() {
        return PRONE_LIFT.get();
    }

    public static boolean proneDebug() {
        return PRONE_DEBUG.get();
    }

    public static boolean aimEnabled() {
        return AIM.get();
    }

    public static boolean aimAnchor() {
        return AIM_ANCHOR.get();
    }

    public static float aimLift() {
        return AIM_LIFT.get();
    }

    public static float aimForward() {
        return AIM_FORWARD.get();
    }

    public static float aimInward() {
        return AIM_INWARD.get();
    }

    public static float aimShoulderLift() {
        return AIM_SHOULDER_LIFT.get();
    }

    public static float aimSmoothing() {
        // The lowest allowed value is 1.0, so the value returned here is at least 1 once SPEC has
        // loaded.
        return AIM_SMOOTHING.get();
    }

    public static boolean aimDebug() {
        return AIM_DEBUG.get();
    }

    public static float aimWinkThreshold() {
        return AIM_WINK.get();
    }

    public static float gunPitchDown() {
        // The allowed range is -1 to 90 degrees; per the setting's comment, a negative value means
        // the gun follows the head all the way.
        return PITCH_DOWN.get();
    }

    public static float gunRaise() {
        return RAISE.get();
    }

    public static float gunForward() {
        return FORWARD.get();
    }

    public static float gunFollow() {
        return FOLLOW.get();
    }

    public static float gunFollowMax() {
        return FOLLOW_MAX.get();
    }

    public static float gunHandGap() {
        // Values down to -1 are allowed; per the setting's comment, a negative value means no
        // limit on the gap.
        return HAND_GAP.get();
    }

    public static float gunSprintCarry() {
        return SPRINT_CARRY.get();
    }

    public static float gunSprintStyle() {
        return SPRINT_STYLE.get();
    }

    public static float gunTorsoClear() {
        // Defaults to 0.0; per the setting's comment, a negative value turns the clearance off.
        return TORSO_CLEAR.get();
    }

    public static boolean turnBody() {
        return TURN_BODY.get();
    }

    public static boolean armTether() {
        // When false, the setting's comment says the arms go back to free-floating, so the limit
        // getters below are described for tethered arms.
        return TETHER.get();
    }

    public static float armLimitIn() {
        return LIMIT_IN.get();
    }

    public static float armLimitOut() {
        return LIMIT_OUT.get();
    }

    public static float armLimitUp() {
        return LIMIT_UP.get();
    }

    public static float armLimitDown() {
        return LIMIT_DOWN.get();
    }

    public static float armLimitBack() {
        return LIMIT_BACK.get();
    }

    public static float armGripTwist() {
        return GRIP_TWIST.get();
    }

    public static float gunTorsoRoll() {
        return TORSO_ROLL.get();
    }

    public static float armTorsoGap() {
        return TORSO_GAP.get();
    }

    public static float armLimitForward() {
        return LIMIT_FORWARD.get();
    }

    public static float armAnchorForward() {
        return ANCHOR_FORWARD.get();
    }

    public static float armSwing(boolean right) {
        // true picks the right-arm strength and false the left; each side has its own default
        // (0.61 and 0.29).
        return (right ? RIGHT_SWING : LEFT_SWING).get();
    }

    public static float armSwingAngle(boolean right) {
        // The angle caps differ by side: up to 50 degrees for the right arm and 45 for the left.
        return (right ? RIGHT_SWING_ANGLE : LEFT_SWING_ANGLE).get();
    }

    public static boolean reloadPouch() {
        // Enables the pouch; the position getters below return blocks measured from the top centre
        // of the torso.
        return POUCH.get();
    }

    public static float pouchX() {
        return POUCH_X.get();
    }

    public static float pouchY() {
        // Limited to 0 through 1, measured downward from the top of the torso.
        return POUCH_Y.get();
    }

    public static float pouchZ() {
        return POUCH_Z.get();
    }
}
