/*
 * Stand-in for TaCZ's BedrockGunModel (TaCZ is not served by any registry here): a gun's animated
 * model, with its sight bones, its shell bones, whose casings a ShellRender draws, and bones whose
 * drawing a renderer may take over.
 */
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.model.functional.ShellRender;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BedrockGunModel extends BedrockAnimatedModel {
    private final List<ShellRender> shellRenders = new ArrayList<>();

    /** Adds a bone; a functional bone named "shell" or "shell_N" gets a casing renderer. */
    @Override
    public BedrockPart add(BedrockPart part, String parent) {
        super.add(part, parent);
        if (part instanceof FunctionalBedrockPart functional && part.name.matches("shell(_\\d+)?")) {
            ShellRender shell = new ShellRender();
            shellRenders.add(shell);
            functional.functionalRenderer = self -> shell;
        }
        return part;
    }

    public List<BedrockPart> getIronSightPath() {
        return pathTo("iron_view");
    }

    public List<BedrockPart> getScopePosPath() {
        return pathTo("scope_pos");
    }

    public ShellRender getShellRender(int index) {
        return index >= 0 && index < shellRenders.size() ? shellRenders.get(index) : null;
    }

    public void setFunctionalRenderer(String name, Function<BedrockPart, IFunctionalRenderer> renderer) {
        if (getNode(name) instanceof FunctionalBedrockPart part) {
            part.functionalRenderer = renderer;
        }
    }

    public void render(PoseStack pose, ItemStack stack, ItemDisplayContext context, RenderType type, int light,
                       int overlay, MultiBufferSource buffers) {
        render(pose, context, type, light, overlay, buffers);
    }
}
