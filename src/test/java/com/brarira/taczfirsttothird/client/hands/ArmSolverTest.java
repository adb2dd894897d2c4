/*
 * Checks the arm solvers one at a time with their default settings. ArmSwing places an arm's top
 * so the arm ends at a grip, ArmFit turns the two points into a model part's pivot and rotation,
 * ArmTether pins the top near the shoulder, and ArmFit caps the twist taken from a grip's cant.
 * Points are in blocks, while ModelPart pivots are in sixteenths, so end() divides the pivot by 16
 * before it steps along the part's length.
 */
package com.brarira.taczfirsttothird.client.hands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The arm solvers with their default settings: swing, tether and fit. */
class ArmSolverTest {
    /**
     * The right shoulder at rest, the same point HandRig starts its right shoulder at: (-5/16,
     * 2/16, 0) in blocks.
     */
    private static final Vector3f SHOULDER = new Vector3f(-0.3125f, 0.125f, 0f);

    /** Where a laid part ends: 0.625 blocks along its +Y from its pivot. */
    private static Vector3f end(ModelPart part) {
        // Rotates +Y by the part's angles applied in Z, Y, X order, giving the direction the laid
        // part points from its pivot.
        Vector3f axis = new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot).transform(new Vector3f(0f, 1f, 0f));
        return new Vector3f(part.x, part.y, part.z).div(16f).fma(0.625f, axis);
    }

    private static ModelPart part() {
        return new ModelPart(List.of(), Map.of());
    }

    @Test
    void armLaidFromItsTopEndsAtTheGripAndTheSleeveFollows() {
        Vector3f grip = new Vector3f(-0.1f, 0.5f, -0.5f);
        Vector3f along = new Vector3f(grip).sub(SHOULDER).normalize();
        // The hand's +Y is turned onto the line from the shoulder to the grip, so the hand already
        // points at the shoulder; the top is then expected 0.75 from the grip.
        Matrix4f hand = new Matrix4f().rotation(new Quaternionf().rotationTo(new Vector3f(0f, 1f, 0f), along));
        Vector3f[] pts = ArmSwing.solve(hand, grip, SHOULDER, true);
        assertEquals(0.75f, pts[0].distance(grip), 1e-4f);
        ModelPart arm = part();
        ModelPart sleeve = part();
        ArmFit.lay(arm, sleeve, pts[0], pts[2], null, null, 0f);
        assertEquals(0f, end(arm).distance(grip), 1e-4f);
        assertEquals(arm.xRot, sleeve.xRot);
        assertEquals(arm.y, sleeve.y);
    }

    @Test
    void swingTurnsAnArmThatMissesTheShoulderTowardIt() {
        Vector3f grip = new Vector3f(-0.1f, 0.5f, -0.5f);
        // Half a turn about X points the hand's +Y the other way. The check asks only that the
        // swung top lands nearer the shoulder than a top 0.75 along +Y from the grip would.
        Vector3f missed = ArmSwing.solve(new Matrix4f().rotationX((float) Math.PI), grip, SHOULDER, true)[0];
        Vector3f straight = new Vector3f(0f, 0.75f, 0f).add(grip);
        assertTrue(missed.distance(SHOULDER) < straight.distance(SHOULDER), "swung toward the shoulder");
    }

    @Test
    void tetherHoldsThePivotWithinItsLimitsAndReachesTowardTheGrip() {
        Vector3f grip = new Vector3f(0.1f, 0.45f, -0.45f);
        Vector3f[] pts = {new Vector3f(-0.8f, 0.6f, 0.2f), new Vector3f(-0.4f, 0.5f, -0.1f), new Vector3f(grip)};
        assertTrue(ArmTether.apply(pts, SHOULDER, 0f));
        Vector3f axis = new Vector3f(pts[2]).sub(pts[0]).normalize();
        // The pin is 0.125 down the laid arm from its top. The bounds let it sit at most 0.03
        // toward -X and 0.1 toward -Y of the shoulder, never past the shoulder the other way,
        // while the 0.625 of arm beyond it still reaches the grip.
        Vector3f pin = new Vector3f(pts[0]).fma(0.125f, axis);
        assertTrue(pin.x >= SHOULDER.x - 0.03f - 1e-5f && pin.x <= SHOULDER.x + 1e-5f, "out 0.03, in 0: " + pin.x);
        assertTrue(pin.y >= SHOULDER.y - 0.1f - 1e-5f && pin.y <= SHOULDER.y + 1e-5f, "up 0.1, down 0: " + pin.y);
        assertEquals(0.625f, pin.distance(pts[2]), 1e-4f);
        assertEquals(0f, new Vector3f(grip).sub(pin).normalize().distance(axis), 1e-4f, "the end lies on the line to the grip");
    }

    @Test
    void twistIsCappedAtAQuarterTurn() {
        Vector3f top = new Vector3f(0f, 0f, 0f);
        Vector3f grip = new Vector3f(0f, 0.75f, 0f);
        ModelPart plain = part();
        ModelPart twisted = part();
        ArmFit.lay(plain, null, top, grip, null, null, 1f);
        // The rest hold's across axis is +X and the current one is -X, half a turn apart, yet with
        // a twist setting of 1 the yaw is expected to come out as only a quarter turn.
        ArmFit.lay(twisted, null, top, grip, new Vector3f(-1f, 0f, 0f), new Vector3f(1f, 0f, 0f), 1f);
        assertEquals(0f, plain.yRot, 1e-5f);
        assertEquals(Math.PI / 2, Math.abs(twisted.yRot), 1e-3f);
    }
}
