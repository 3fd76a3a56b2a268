package de.obretra.bikecomputer;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.time.Instant;
import java.util.function.BooleanSupplier;

/**
 * lets background work (AsyncTasks, threads) and the main looper run until a condition holds
 */
public final class Wait {

    public static void until(BooleanSupplier condition) {
        // real time: the sandbox fakes System's clocks and Thread.sleep for the code it loads
        final Instant deadline = Instant.now().plusSeconds(15);
        final Object lock = new Object();
        while (!condition.getAsBoolean() && Instant.now().isBefore(deadline)) {
            ShadowLooper.idleMainLooper();
            synchronized (lock) {
                try {
                    lock.wait(10);
                } catch (InterruptedException e) {
                    // the deadline still holds
                }
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out waiting", condition.getAsBoolean());
    }
}
