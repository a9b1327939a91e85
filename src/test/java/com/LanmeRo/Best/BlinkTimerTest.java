package com.LanmeRo.Best;

import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    @Test
    public void repeatsUntilStoppedAndASecondStartAddsNoTicks() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);

        timer.start();
        timer.start();
        ShadowLooper.idleMainLooper(Duration.ofMillis(2000));
        assertEquals(4, ticks.get());

        timer.stop();
        ShadowLooper.idleMainLooper(Duration.ofMillis(2000));
        assertEquals(4, ticks.get());
    }
}
