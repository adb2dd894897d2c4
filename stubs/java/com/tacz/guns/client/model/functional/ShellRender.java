/*
 * Stand-in for TaCZ's ShellRender (TaCZ is not served by any registry here): the casings a gun's
 * shell bone has thrown, each drawn as a small cube where it flew to.
 */
package com.tacz.guns.client.model.functional;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.IFunctionalRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Vector3f;

public class ShellRender implements IFunctionalRenderer {
    /** Whether the gun being drawn is the local player's own. */
    public static boolean isSelf;

    /** The velocity each casing was thrown with. */
    public final List<Vector3f> shells = new ArrayList<>();

    public void addShell(Vector3f velocity) {
        shells.add(new Vector3f(velocity));
    }

    @Override
    public void render(PoseStack pose, VertexConsumer consumer, ItemDisplayContext context, int light, int overlay) {
        for (Vector3f velocity : shells) {
            Vector3f at = pose.last().pose().transformPosition(new Vector3f(velocity).mul(0.05f));
            consumer.addVertex(at.x(), at.y(), at.z());
        }
    }
}
