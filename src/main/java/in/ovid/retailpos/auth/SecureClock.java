package in.ovid.retailpos.auth;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Properties;

/**
 * The clock AccessGuard checks access against. Until anchored it is the system clock. Once
 * anchored it runs on from its anchor with the monotonic timer and follows the wall clock only
 * forward, so setting the computer clock back does not turn it back. record/restore carry its
 * high-water mark across restarts in the installation settings.
 */
public final class SecureClock extends Clock {
    private static final String HIGH_WATER_KEY = "secureClock";
    private boolean anchored;
    private long anchorMillis;
    private long anchorNanos;

    public synchronized boolean isAnchored() { return anchored; }

    /** Anchors the clock at a trusted time, for example Central's serverNow or a permission's issuedAt. */
    public synchronized void anchor(long epochSecond) {
        // Seconds become milliseconds; anchorNanos marks the same moment on the monotonic timer.
        anchorMillis = epochSecond * 1000;
        anchorNanos = System.nanoTime();
        anchored = true;
    }

    /** Writes the high-water mark into the settings snapshot; the caller saves the snapshot. */
    public synchronized void record(Properties snapshot, long now) {
        // A missing mark reads as 0; a non-numeric one throws NumberFormatException.
        long recorded = Long.parseLong(snapshot.getProperty(HIGH_WATER_KEY, "0"));
        // Taking the max keeps the mark from ever going back when an earlier time is recorded.
        snapshot.setProperty(HIGH_WATER_KEY, Long.toString(Math.max(recorded, now)));
    }

    /** Anchors at the recorded high-water mark, so a restart never starts before it. */
    public synchronized void restore(Properties snapshot) {
        // With no mark this anchors at 0, and the first instant() moves up to the wall clock.
        anchor(Long.parseLong(snapshot.getProperty(HIGH_WATER_KEY, "0")));
    }

    /**
     * The anchor plus the monotonic time since; a wall clock ahead of that moves the anchor up to
     * it (for example after the computer slept), one behind it is ignored.
     */
    @Override
    public synchronized Instant instant() {
        long wall = System.currentTimeMillis();
        if (!anchored) return Instant.ofEpochMilli(wall);
        // Example: anchored at 1,000,000 ms, 5 s of monotonic time gives 1,005,000. A wall reading
        // of 1,010,000 replaces it; one of 900,000 is ignored.
        long now = anchorMillis + (System.nanoTime() - anchorNanos) / 1_000_000;
        if (wall > now) {
            anchorMillis = wall;
            anchorNanos = System.nanoTime();
            now = wall;
        }
        return Instant.ofEpochMilli(now);
    }

    @Override
    public ZoneId getZone() { return ZoneOffset.UTC; }

    /** A view in another zone that reads this clock's time. */
    @Override
    public Clock withZone(ZoneId zone) {
        if (zone.equals(getZone())) return this;
        SecureClock source = this;
        // The view shares this clock's state, so reading it also advances the anchor.
        return new Clock() {
            @Override public Instant instant() { return source.instant(); }
            @Override public ZoneId getZone() { return zone; }
            @Override public Clock withZone(ZoneId other) { return source.withZone(other); }
        };
    }
}
