/*
 * Checks that DateParser.parse reads RFC 822 and ISO 8601 strings as the same instant, turning
 * each offset into UTC and treating missing seconds or time as zero. It also checks that null,
 * empty, unknown or trailing text and an out-of-range day give null rather than an exception.
 */
package com.LanmeRo.Best;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateParserTest {

    private static final long T = 1797341346000L; // 2026-12-15T13:29:06Z

    @Test
    public void readsTheRfc822Forms() {
        assertEquals(T, DateParser.parse("Tue, 15 Dec 2026 13:29:06 GMT").getTime());
        // +0100 is one hour ahead of UTC, so 14:29:06 there is 13:29:06 UTC, which is T.
        assertEquals(T, DateParser.parse("Tue, 15 Dec 2026 14:29:06 +0100").getTime());
        assertEquals(T, DateParser.parse(" 15 Dec 2026 13:29:06 GMT ").getTime());
        // With no seconds the time reads as 13:29:00, which is 6 s (6000 ms) before T.
        assertEquals(T - 6000, DateParser.parse("Tue, 15 Dec 2026 13:29 GMT").getTime());
    }

    @Test
    public void readsTheIso8601Forms() {
        assertEquals(T, DateParser.parse("2026-12-15T13:29:06Z").getTime());
        assertEquals(T, DateParser.parse("2026-12-15T14:29:06+01:00").getTime());
        assertEquals(T + 250, DateParser.parse("2026-12-15T13:29:06.250Z").getTime());
        // A bare date means midnight UTC: 13*3600 + 29*60 + 6 = 48546 s, so 48546000 ms before T.
        assertEquals(T - (13 * 3600 + 29 * 60 + 6) * 1000L, DateParser.parse("2026-12-15").getTime());
    }

    @Test
    public void givesNullForGarbage() {
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse("2026-12-15 and more"));
        assertNull(DateParser.parse("Tue, 45 Dec 2026 13:29:06 GMT"));
    }
}
