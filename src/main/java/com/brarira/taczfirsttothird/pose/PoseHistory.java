/*
 * Smooths the stream of poses received from one source. `add` records a sample with its arrival
 * time, `at` blends from the previous blend toward that sample over 35 ms, and `fresh` reports
 * whether a sample arrived within the last 600 ms. Times are caller-supplied nanoseconds and are
 * compared only with each other.
 */
package com.brarira.taczfirsttothird.pose;

public final class PoseHistory {

    // How long a new sample takes to blend in fully.
    private static final long EASE_NANOS = 35_000_000L;
    // After this long without a sample the pose is no longer fresh.
    private static final long STALE_NANOS = 600_000_000L;

    private GunPose from;
    private GunPose to;
    private long arrived;

    public void add(final GunPose pose, final long now) {
        // Same gun: ease on from wherever the current blend is. Another gun: start at the new pose.
        boolean sameGun = to != null && to.gun().equals(pose.gun());
        // Starting from `at(now)` avoids a jump when a sample lands mid-blend.
        from = sameGun ? at(now) : pose;
        to = pose;
        arrived = now;
    }

    public boolean fresh(final long now) {
        long age = now - arrived;
        // A negative age, from a `now` earlier than the arrival time, counts as not fresh.
        return to != null && age >= 0 && age < STALE_NANOS;
    }

    public GunPose at(final long now) {
        if (to == null) return null;
        // For example, 17.5 ms after arrival `alpha` is 0.5. Past 35 ms it exceeds 1 and
        // `BoneState.towards` clamps it to the target.
        float alpha = (now - arrived) / (float) EASE_NANOS;
        return from.towards(to, alpha);
    }
}
