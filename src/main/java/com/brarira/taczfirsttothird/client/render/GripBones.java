/*
 * Picks the bone name that marks a hand position on a TACZ bedrock model for one arm. It builds
 * candidate names from a fixed list of naming templates and returns the first name the model has
 * as a node. When none match it falls back to the standard spelling, so a caller always gets a
 * name but cannot assume that node exists.
 */
package com.brarira.taczfirsttothird.client.render;

import com.tacz.guns.client.model.bedrock.BedrockModel;

import net.minecraft.world.entity.HumanoidArm;

/** Finds the hand bone a rig puts where a player's gun rests in the hand. */
public final class GripBones {

    /**
     * Ordered bone name templates, standard first. {@code %s}/{@code %S} become the lower/capitalized
     * side name, {@code %c}/{@code %C} its first letter.
     */
    private static final String[] SPELLINGS = {
        "%shand_pos",
        "%s_hand_pos",
        "%sHand_pos",
        "%s_hand_locator",
        "%s_hand_anchor",
        "%SHandPos",
        "%SHandLocator",
        "%sHand",
        "%SHand",
        "%s_hand",
        "hand_%c",
        "hand.%C",
        "Hand_%C",
        "%c_hand",
        "%sGrip",
    };

    private GripBones() {}

    /**
     * The first hand bone name for {@code side} that exists on {@code model}, or the standard
     * spelling when none matches.
     */
    public static String find(BedrockModel model, HumanoidArm side) {
        String standard = spell(SPELLINGS[0], side);
        if (model.getNode(standard) != null) {
            return standard;
        }
        // The loop starts at 1 because the standard spelling was already tested above.
        for (int i = 1; i < SPELLINGS.length; i++) {
            String name = spell(SPELLINGS[i], side);
            if (model.getNode(name) != null) {
                return name;
            }
        }
        return standard;
    }

    private static String spell(String template, HumanoidArm side) {
        String lower = side == HumanoidArm.LEFT ? "left" : "right";
        String upper = side == HumanoidArm.LEFT ? "Left" : "Right";
        // %s is replaced before %S, and replace is case-sensitive, so neither replacement touches
        // the other's marker. For example, "%s_hand_pos" for the right arm becomes
        // "right_hand_pos", and "hand.%C" for the left arm becomes "hand.L".
        return template.replace("%s", lower)
                .replace("%S", upper)
                .replace("%c", lower.substring(0, 1))
                .replace("%C", upper.substring(0, 1));
    }
}
