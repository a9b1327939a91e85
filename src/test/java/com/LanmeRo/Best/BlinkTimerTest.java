/*
 * Checks that BlinkTimer ticks on the main looper while running, that a second start adds no
 * ticks, and that stop ends them.
 */
package com.LanmeRo.Best;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    @Test
    public void repeatsUntilStoppedAndASecondStartAddsNoTicks() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);

        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Four ticks over 2000 ms of looper time; a second schedule from the repeated start would
        // raise the count.
        assertEquals(4, ticks.get());

        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After stop, another 2000 ms adds no ticks.
        assertEquals(4, ticks.get());
    }
}
