/*
 * Checks that BlinkTimer calls its runnable on the main looper every half second while started,
 * and not at all after stop.
 */
package com.sytabex.musikpopsunda;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    private int ticks;

    @Test
    public void ticksEveryHalfSecondWhileStartedOnly() {
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks++;
            }
        });
        timer.start();
        // A second start (the screens start it from several places) keeps one tick per period.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // 1600 ms covers ticks at 500, 1000 and 1500 ms, giving 3; two scheduled callbacks would
        // give 6.
        assertEquals(3, ticks);

        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more seconds with no new ticks shows that stop removes the pending callback.
        assertEquals(3, ticks);
    }
}
