/*
 * Rebuilds ArmSwing's three arm joints (top, elbow, grip) around a pivot held near a shoulder
 * anchor. The pivot is first clamped sideways and vertically against the anchor. slide then picks
 * its Z so that the grip sits REACH away. If the grip is inward and still too far, the pivot
 * shifts inward, up to maxSlide past the inward limit, and slide runs again. apply writes new
 * vectors into pts and returns true only when every step succeeds; on false, pts is left as it
 * was.
 */
package com.brarira.taczfirsttothird.client.hands;

import com.brarira.taczfirsttothird.config.FirstToThirdConfig;

import org.joml.Vector3f;

/** Holds the arm's pivot near the shoulder within the configured limits and lays the arm toward the grip. */
public final class ArmTether {
    private static final float PIVOT_FROM_TOP = 0.125f;
    private static final float PIVOT_TO_ELBOW = 0.25f;
    private static final float REACH = 0.625f;
    private static final float EPS = 1.0e-5f;

    private ArmTether() {}

    /**
     * Needs exactly three finite points; the rebuilt arm keeps ArmSwing's lengths, 0.375 from top
     * to elbow and 0.75 from top to end.
     */
    public static boolean apply(Vector3f[] pts, Vector3f modelShoulder, float maxSlide) {
        if (!FirstToThirdConfig.armTether()
                || pts == null || pts.length != 3 || modelShoulder == null
                || !finite(modelShoulder)) {
            return false;
        }
        // Move the anchor forward by the configured amount.
        Vector3f shoulder = new Vector3f(modelShoulder.x, modelShoulder.y,
                modelShoulder.z - FirstToThirdConfig.armAnchorForward());

        Vector3f a = pts[0];
        Vector3f b = pts[1];
        Vector3f c = pts[2];
        if (!finite(a) || !finite(b) || !finite(c)) return false;

        Vector3f axis = new Vector3f(b).sub(a);
        float blen = axis.length();
        if (!(blen > EPS) || !Float.isFinite(blen)) return false;
        axis.div(blen);
        Vector3f pivot = new Vector3f(a).fma(PIVOT_FROM_TOP, axis);

        // Limit the pivot's sideways and vertical offset from the shoulder.
        float s = shoulder.x < 0f ? -1f : 1f;
        // s is +1 for an anchor at x ≥ 0 and -1 otherwise, so across is positive away from x = 0;
        // as with every limit here, a negative config value leaves that side unclamped. E.g.
        // anchor x -0.3, pivot x -0.5 and an out limit of 0.1 give across 0.2, clamped to 0.1, so
        // px is -0.4.
        float across = (pivot.x - shoulder.x) * s;
        float lin = FirstToThirdConfig.armLimitIn();
        float lout = FirstToThirdConfig.armLimitOut();
        if (lout >= 0f && across > lout) across = lout;
        if (lin >= 0f && across < -lin) across = -lin;
        float px = shoulder.x + across * s;

        // drop is kept within [-up limit, down limit] of the anchor's y.
        float drop = pivot.y - shoulder.y;
        float ldown = FirstToThirdConfig.armLimitDown();
        float lup = FirstToThirdConfig.armLimitUp();
        if (ldown >= 0f && drop > ldown) drop = ldown;
        if (lup >= 0f && drop < -lup) drop = -lup;
        float py = shoulder.y + drop;

        float pz = slide(c, px, py, pivot.z, shoulder.z);

        // When the grip lies inward and out of reach, move the pivot inward and slide it again.
        float cx = -(c.x - px) * s;
        if (maxSlide > 0f && lin >= 0f && cx > 0f) {
            // rx is how far the grip lies beyond REACH from the pivot; it is negative when the
            // grip is in reach, and then the slide below is skipped.
            float rx = new Vector3f(c).sub(px, py, pz).length() - REACH;
            // across + lin is the room left before the inward limit, so maxSlide is how far the
            // pivot may go past that limit; the shift also stops at rx and at the grip's own x.
            float slide = Math.min(Math.min(rx, cx), across + lin + maxSlide);
            if (slide > EPS && Float.isFinite(slide)) {
                px -= slide * s;
                pz = slide(c, px, py, pivot.z, shoulder.z);
            }
        }

        Vector3f pin = new Vector3f(px, py, pz);
        Vector3f toGrip = new Vector3f(c).sub(pin);
        float len = toGrip.length();
        if (!(len > EPS) || !Float.isFinite(len)) return false;
        toGrip.div(len);
        // The pin sits 0.125 down from the new top, and the end point lies REACH along the line
        // toward the grip, so it reaches the grip itself only when the grip is exactly REACH away.
        Vector3f top = new Vector3f(pin).fma(-PIVOT_FROM_TOP, toGrip);
        Vector3f elbow = new Vector3f(pin).fma(PIVOT_TO_ELBOW, toGrip);
        Vector3f wrist = new Vector3f(pin).fma(REACH, toGrip);
        if (!finite(top) || !finite(elbow) || !finite(wrist)) return false;
        pts[0] = top;
        pts[1] = elbow;
        pts[2] = wrist;
        return true;
    }

    /** Pivot Z that keeps it {@code REACH} from the grip, nearest the old pivot, limited around the anchor. */
    private static float slide(Vector3f c, float px, float py, float pivotZ, float anchorZ) {
        float dx = c.x - px;
        float dy = c.y - py;
        // roff > 0 means a sphere of radius REACH around the grip meets the line x = px, y = py at
        // two z values; e.g. dx 0.3 and dy 0.4 give roff 0.140625, so z = c.z ± 0.375.
        float roff = REACH * REACH - dx * dx - dy * dy;
        float pz;
        if (roff > 0f) {
            float half = (float) Math.sqrt(roff);
            float zPlus = c.z + half;
            float zMinus = c.z - half;
            pz = Math.abs(zPlus - pivotZ) <= Math.abs(zMinus - pivotZ) ? zPlus : zMinus;
        } else {
            // When the grip is out of reach in x and y, the grip's own z is the closest the pivot
            // can get.
            pz = c.z;
        }
        float along = pz - anchorZ;
        float back = FirstToThirdConfig.armLimitBack();
        float fwd = FirstToThirdConfig.armLimitForward();
        // along is kept within [-forward limit, back limit] of the anchor z.
        if (back >= 0f && along > back) along = back;
        if (fwd >= 0f && along < -fwd) along = -fwd;
        return anchorZ + along;
    }

    private static boolean finite(Vector3f v) {
        return Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }
}
