/*
 * Checks DateParser against feed-style and ISO 8601 dates, and checks that null, or text it cannot
 * read in full, gives null.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateParserTest {
    private static final long JUNE_10_2003_0400_UTC = 1055217600000L;

    @Test
    public void readsFeedAndIsoDates() {
        assertEquals(JUNE_10_2003_0400_UTC, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        // Offsets are applied, so 06:00 at +0200 is 04:00 UTC.
        assertEquals(JUNE_10_2003_0400_UTC, DateParser.parse("Tue, 10 Jun 2003 06:00:00 +0200").getTime());
        assertEquals(JUNE_10_2003_0400_UTC, DateParser.parse("10 Jun 2003 04:00 GMT").getTime());
        assertEquals(JUNE_10_2003_0400_UTC, DateParser.parse("2003-06-10T04:00:00Z").getTime());
        assertEquals(JUNE_10_2003_0400_UTC, DateParser.parse("2003-06-10T06:00:00.000+02:00").getTime());
        // A date with no time is read as midnight UTC, four hours before the 04:00 UTC constant.
        assertEquals(JUNE_10_2003_0400_UTC - 4 * 3600000L, DateParser.parse("2003-06-10").getTime());
    }

    @Test
    public void refusesOtherText() {
        assertNull(DateParser.parse("10/06/2003"));
        // Trailing text after a valid date makes the whole string refused.
        assertNull(DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT and more"));
        assertNull(DateParser.parse(null));
    }
}
