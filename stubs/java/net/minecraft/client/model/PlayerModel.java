/*
 * Stand-in for Minecraft's PlayerModel (the game is not served by any registry here): head, body,
 * arms with their sleeves and legs, posed from the head turn and the walk.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends EntityModel<T> {
    /**
     * Only eight parts are kept here. Minecraft's player model also carries hat, jacket and pants
     * layers, so code that looks those up by name finds nothing in this stub.
     */
    public final ModelPart head, body, leftArm, rightArm, leftSleeve, rightSleeve, leftLeg, rightLeg;
    private final ModelPart[] parts;

    public PlayerModel(ModelPart root, boolean slim) {
        head = root.getChild("head");
        body = root.getChild("body");
        leftArm = root.getChild("left_arm");
        rightArm = root.getChild("right_arm");
        leftSleeve = root.getChild("left_sleeve");
        rightSleeve = root.getChild("right_sleeve");
        leftLeg = root.getChild("left_leg");
        rightLeg = root.getChild("right_leg");
        parts = new ModelPart[] {head, body, leftArm, rightArm, leftSleeve, rightSleeve, leftLeg, rightLeg};
    }

    /** The player's parts in pixels: boxes and where each pivots. */
    public static MeshDefinition createMesh(CubeDeformation deformation, boolean slim) {
        float arm = slim ? 3f : 4f;
        float sleeve = deformation.grow() + 0.25f;
        MeshDefinition mesh = new MeshDefinition();
        mesh.add("head", PartPose.ZERO, -4, -8, -4, 8, 8, 8, deformation.grow());
        mesh.add("body", PartPose.ZERO, -4, 0, -2, 8, 12, 4, deformation.grow());
        // Both arm pivots sit 2 pixels down whether the arms are slim or not, while Minecraft
        // lowers slim arms to 2.5.
        mesh.add("left_arm", PartPose.offset(5f, 2f, 0f), -1, -2, -2, arm, 12, 4, deformation.grow());
        mesh.add("left_sleeve", PartPose.offset(5f, 2f, 0f), -1, -2, -2, arm, 12, 4, sleeve);
        mesh.add("right_arm", PartPose.offset(-5f, 2f, 0f), 1 - arm, -2, -2, arm, 12, 4, deformation.grow());
        mesh.add("right_sleeve", PartPose.offset(-5f, 2f, 0f), 1 - arm, -2, -2, arm, 12, 4, sleeve);
        mesh.add("left_leg", PartPose.offset(1.9f, 12f, 0f), -2, 0, -2, 4, 12, 4, deformation.grow());
        mesh.add("right_leg", PartPose.offset(-1.9f, 12f, 0f), -2, 0, -2, 4, 12, 4, deformation.grow());
        return mesh;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float headYaw,
                          float headPitch) {
        for (ModelPart part : parts) {
            part.loadPose(part.getInitialPose());
        }
        // Only the head turn and the walking swing are posed. Minecraft's humanoid posing also
        // applies crouching, the attack swing, arm poses for held items and arm bobbing, none of
        // which happen in this stub.
        head.yRot = (float) Math.toRadians(headYaw);
        head.xRot = (float) Math.toRadians(headPitch);
        float swing = (float) Math.cos(limbSwing * 0.6662f) * limbSwingAmount;
        rightArm.xRot = -swing;
        leftArm.xRot = swing;
        rightLeg.xRot = swing * 1.4f;
        leftLeg.xRot = -swing * 1.4f;
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        // The color argument is ignored and every part is drawn white, while Minecraft passes the
        // color on to tint the parts.
        for (ModelPart part : parts) {
            part.render(pose, consumer, light, overlay);
        }
    }
}
