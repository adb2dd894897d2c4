/*
 * Reads another mod's lean state through reflection and turns it into a shift, drop and roll for a
 * player's upper body, or null when no lean applies. emfLean checks the load and failure flags,
 * then calls bind, which looks up the reflective handles once and caches them. The lean is
 * produced only when that mod reports its EMF compat class as hooked. Any reflective failure sets
 * a shared latch that turns the whole feature off for the rest of the session.
 */
package com.brarira.taczfirsttothird.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

public final class LeanCompat {

    public static final boolean LOADED = ModList.get() != null && ModList.get().isLoaded("leaningornot");

    private static final String DATA = "com.brarira.leaningornot.client.ClientLeaningData";
    private static final String POSE = "com.brarira.leaningornot.hitbox.LeanPose";
    private static final String EMF_COMPAT = "com.brarira.leaningornot.compat.EmfLeanCompat";

    private static volatile Method angle, roll, shift, drop;
    /**
     * failed is a one-way latch: once set, both emfLean and bind return early without touching
     * reflection again.
     */
    private static volatile boolean emfHooked, failed;

    private LeanCompat() {}

    public static Lean emfLean(Player player) {
        if (!LOADED || failed || !(player instanceof AbstractClientPlayer clientPlayer) || !bind()) return null;
        if (!emfHooked) return null;
        var mc = Minecraft.getInstance();
        // The local player's own lean is skipped while the camera is first person.
        if (player == mc.player && mc.options.getCameraType() == CameraType.FIRST_PERSON) return null;
        try {
            float a = (float) angle.invoke(null, clientPlayer);
            // Angles below 0.001 in magnitude, such as 0.0005, count as upright and give no lean.
            if (!Float.isFinite(a) || Math.abs(a) < 0.001F) return null;
            // Shift and roll depend only on the angle, while drop also needs the player; x is the
            // negated shift, so a shift of 2 becomes x = -2.
            Lean lean = new Lean(-(float) shift.invoke(null, a), (float) drop.invoke(null, clientPlayer, a), (float) roll.invoke(null, a));
            // One non-finite component discards the whole result.
            if (!Float.isFinite(lean.x()) || !Float.isFinite(lean.y()) || !Float.isFinite(lean.roll())) return null;
            return lean;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            failed = true;
            return null;
        }
    }

    private static boolean bind() {
        // drop is assigned last, so a non-null value means every handle is ready
        if (drop != null) return true;
        try {
            Class<?> data = Class.forName(DATA);
            Class<?> pose = Class.forName(POSE);
            Method getAngle = data.getMethod("getRenderLeanAngle", AbstractClientPlayer.class);
            Method getDrop = data.getMethod("getUpperBodyDropPixels", AbstractClientPlayer.class, float.class);
            roll = pose.getMethod("upperBodyRoll", float.class);
            shift = pose.getMethod("upperBodyShiftRight", float.class);
            angle = getAngle;
            // The hooked flag is read once here and cached, so later changes to it are not seen.
            emfHooked = emfHooked();
            drop = getDrop;
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Handles assigned before the failure may stay set, but drop stays null and the latch
            // stops any retry.
            failed = true;
            return false;
        }
    }

    /**
     * Returns false when the compat class is absent.
     */
    private static boolean emfHooked() {
        try {
            Class<?> compat = Class.forName(EMF_COMPAT);
            try {
                Field field = compat.getDeclaredField("hooked");
                field.setAccessible(true);
                return field.getBoolean(null);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                // the compat class exists but its flag can't be read; assume it is hooked
                return true;
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }

    public record Lean(float x, float y, float roll) {}
}
