/*
 * One replayed gun's hold: where the shoulders and the torso are, how far the player aims and
 * sprints, and the moves the settings ask of the gun (the sprint carry, the raise and the aim
 * offsets, the pull toward where the tethered hands reach). arm() lays a player's arm on a grip
 * with ArmSwing, ArmTether and ArmFit in the body's model space, in blocks with y down and the
 * front at -Z, which root maps to the draw's space.
 */
package com.brarira.taczfirsttothird.client.hands;

import com.brarira.taczfirsttothird.config.FirstToThirdConfig;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Carries the gun and lays the arms on its grips. */
public final class HandRig {

    /** How the arms hold the item, which picks its sprint carry. */
    public enum Carry { NONE, PISTOL, RIFLE, ITEM }

    /** The front of the chest, in blocks from the torso's pivot along -Z. */
    private static final float CHEST_FRONT = 2f / 16f;
    private static final float HALF_WIDTH = 4f / 16f;

    /** The torso's follow transform in model space; PouchReload places the pouch by it. */
    Matrix4f body = new Matrix4f();
    /** Model space to the draw's space. */
    Matrix4f root = new Matrix4f();
    private float aim;
    private final Vector3f left = new Vector3f(5f / 16f, 2f / 16f, 0f);
    private final Vector3f right = new Vector3f(-5f / 16f, 2f / 16f, 0f);
    /** How far the tethered main hand ended from its grip, in model space; null when not laid. */
    private Vector3f miss;

    public void body(Matrix4f body) {
        this.body = body == null ? new Matrix4f() : new Matrix4f(body);
    }

    public void aim(float progress) {
        aim = Float.isFinite(progress) ? Math.max(0f, Math.min(1f, progress)) : 0f;
    }

    /** The shoulder points as the model's arm parts are posed, in blocks. */
    public void shoulders(PlayerModel<?> model) {
        if (model == null) {
            return;
        }
        left.set(model.leftArm.x, model.leftArm.y, model.leftArm.z).div(16f);
        right.set(model.rightArm.x, model.rightArm.y, model.rightArm.z).div(16f);
    }

    public void root(Matrix4f root) {
        this.root = new Matrix4f(root);
        miss = null;
    }

    /** How far (0-1) the gun is brought to its sprint carry; aiming holds it out. */
    public float sprint(Player player, float aim) {
        if (player == null || !player.isSprinting()) {
            return 0f;
        }
        return FirstToThirdConfig.gunSprintCarry() * (1f - Math.max(0f, Math.min(1f, aim)));
    }

    /** A move by v in the root's model space, for premultiplying onto a draw transform. */
    public Matrix4f shift(Vector3f v) {
        return new Matrix4f(root).translate(v).mul(new Matrix4f(root).invert());
    }

    /**
     * Brings the gun toward its sprint carry by {@code sprint}: the hand holding it goes low in
     * front of the chest; the style setting blends in the carry of this kind of item, turned
     * from the gun's rest hold (the grip without the run animation's turn).
     */
    public void carry(Matrix4f gun, float sprint, Carry carry, Matrix4f grip, Matrix4f restGrip, HumanoidArm side) {
        if (!(sprint > 0f) || carry == Carry.NONE || grip == null) {
            return;
        }
        Matrix4f toModel = new Matrix4f(root).invert();
        Vector3f hand = new Matrix4f(toModel).mul(grip).getTranslation(new Vector3f());
        float s = side == HumanoidArm.LEFT ? 1f : -1f;
        float style = carry == Carry.ITEM ? 0f : FirstToThirdConfig.gunSprintStyle();
        Vector3f low = new Vector3f(2f * s, 9f, -4f).div(16f);
        Vector3f styled = carry == Carry.PISTOL ? new Vector3f(s, 10f, -5f).div(16f)
                : new Vector3f(s, 7f, -4f).div(16f);
        Quaternionf turn = new Quaternionf();
        if (style > 0f) {
            Quaternionf held = carry == Carry.PISTOL ? new Quaternionf().rotationX(0.7f)
                    : new Quaternionf().rotationY(0.6f * s).rotateX(0.5f);
            if (restGrip != null) {
                // The run animation's own turn is taken back out before the carry's is added.
                held.mul(new Matrix4f(toModel).mul(restGrip).mul(new Matrix4f(grip).invert()).mul(root)
                        .getNormalizedRotation(new Quaternionf()));
            }
            turn = new Quaternionf().slerp(held, style * sprint);
        }
        Vector3f to = new Vector3f(low).lerp(styled, style).sub(hand).mul(sprint).add(hand);
        Matrix4f move = new Matrix4f().translation(to).rotate(turn).translate(hand.negate());
        gun.set(new Matrix4f(root).mul(move).mul(toModel).mul(gun));
    }

    /** Raises the gun and holds it out by the settings, and moves it by the aim offsets. */
    public void offsetGun(Matrix4f gun) {
        Vector3f at = new Matrix4f(root).invert().mul(gun).getTranslation(new Vector3f());
        float inward = FirstToThirdConfig.aimInward() * aim;
        Vector3f v = new Vector3f(
                -Math.signum(at.x) * Math.min(Math.abs(at.x), inward),
                -FirstToThirdConfig.gunRaise() - FirstToThirdConfig.aimLift() * aim,
                -FirstToThirdConfig.gunForward() - FirstToThirdConfig.aimForward() * aim);
        gun.set(shift(v).mul(gun));
    }

    /**
     * Lays the player's arm on that side on a grip, in the body's model space: swung toward the
     * shoulder, held near it by the tether, kept in front of the chest, and rolled as the gun
     * cants.
     */
    public void arm(Matrix4f grip, Matrix4f restGrip, Player player, HumanoidArm side, PlayerModel<?> body) {
        if (grip == null || body == null) {
            return;
        }
        Matrix4f toModel = new Matrix4f(root).invert();
        Matrix4f hand = new Matrix4f(toModel).mul(grip);
        Vector3f end = hand.getTranslation(new Vector3f());
        Vector3f wanted = new Vector3f(end);
        keepOffChest(end);

        boolean right = side == HumanoidArm.RIGHT;
        Vector3f shoulder = new Vector3f(right ? this.right : left)
                .sub(0f, FirstToThirdConfig.aimShoulderLift() * aim, 0f);
        Vector3f[] pts = ArmSwing.solve(hand, end, shoulder, right);
        boolean support = player != null && side != player.getMainArm();
        ArmTether.apply(pts, shoulder, support ? Math.max(FirstToThirdConfig.gunTorsoClear(), 0f) : 0f);

        Vector3f across = hand.transformDirection(new Vector3f(1f, 0f, 0f));
        Vector3f stock = restGrip == null ? null
                : new Matrix4f(toModel).mul(restGrip).transformDirection(new Vector3f(1f, 0f, 0f));
        ModelPart arm = right ? body.rightArm : body.leftArm;
        ModelPart sleeve = right ? body.rightSleeve : body.leftSleeve;
        ArmFit.lay(arm, sleeve, pts[0], pts[2], across, stock, FirstToThirdConfig.armGripTwist());
        if (!support) {
            miss = new Vector3f(pts[2]).sub(wanted);
        }
    }

    /**
     * Pulls the gun toward where the tethered main hand reached, then back within the hand gap of
     * it, so the other grip is read from the moved gun.
     */
    public void clampToHand(Matrix4f gun) {
        if (miss == null || !(miss.lengthSquared() > 1.0e-10f)) {
            return;
        }
        Vector3f pull = new Vector3f(miss).mul(FirstToThirdConfig.gunFollow());
        float most = FirstToThirdConfig.gunFollowMax();
        if (pull.length() > most) {
            pull.normalize(most);
        }
        float gap = FirstToThirdConfig.gunHandGap();
        Vector3f rest = new Vector3f(miss).sub(pull);
        float distance = rest.length();
        if (gap >= 0f && distance > gap) {
            pull.add(rest.mul(1f - gap / distance));
        }
        if (pull.isFinite()) {
            gun.set(shift(pull).mul(gun));
        }
        miss = null;
    }

    /** Moves a hand in front of the torso forward of the chest by the torso gap. */
    private void keepOffChest(Vector3f end) {
        float gap = FirstToThirdConfig.armTorsoGap();
        if (gap < 0f) {
            return;
        }
        Matrix4f torso = new Matrix4f(body);
        Vector3f local = new Matrix4f(torso).invert().transformPosition(new Vector3f(end));
        float front = -CHEST_FRONT - gap;
        if (Math.abs(local.x) < HALF_WIDTH && local.z > front) {
            local.z = front;
            torso.transformPosition(local, end);
        }
    }
}
