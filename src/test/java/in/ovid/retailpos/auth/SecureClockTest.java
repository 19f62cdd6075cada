package in.ovid.retailpos.auth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class SecureClockTest {
    /** An anchor a day ahead of the wall clock stands for a wall clock set back by a day. */
    @Test
    void doesNotGoBackWhenTheWallClockDoes() throws Exception {
        long ahead = Instant.now().getEpochSecond() + 86_400;
        SecureClock clock = new SecureClock();
        clock.anchor(ahead);
        Instant first = clock.instant();
        // Twenty milliseconds gives the clock time to move on, so later must be strictly after
        // first.
        Thread.sleep(20);
        Instant later = clock.instant();
        assertTrue(first.getEpochSecond() >= ahead && later.isAfter(first), first + " then " + later);

        Properties snapshot = new Properties();
        clock.record(snapshot, later.getEpochSecond());
        SecureClock restarted = new SecureClock();
        // A new clock restored from the recorded snapshot must not fall back below the last second
        // it gave out.
        restarted.restore(snapshot);
        assertTrue(restarted.instant().getEpochSecond() >= later.getEpochSecond());
    }
}
