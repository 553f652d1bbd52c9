/*
 * Checks TimeFormatter.format on millisecond counts: minutes and two-digit seconds below an hour,
 * then hours with two-digit minutes and seconds.
 */
package com.sytabex.musikpopsunda;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms shows 0:59, so partial seconds are dropped rather than rounded; further down,
        // 7384000 ms is 2 h, 3 min and 4 s.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("12:05", TimeFormatter.format(725000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("2:03:04", TimeFormatter.format(7384000));
    }
}
