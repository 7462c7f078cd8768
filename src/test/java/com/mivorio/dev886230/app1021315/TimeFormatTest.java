/*
 * Checks TimeFormat.format on millisecond inputs: a negative gives 0:00, partial seconds are
 * dropped, and an hour or more adds an hours field.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void minutesSecondsHoursAndUnknown() {
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
