/*
 * DurationParser.parse turns a number, with an optional English or French unit glued on or spaced,
 * in any case, into milliseconds. A bare number counts as days, a month as 30 days and a year as
 * 365. Null, blank, unreadable or overflowing input gives DEFAULT_MILLIS, while a valid number
 * with an unknown unit counts as days.
 */
package com.welterex.unclaimedchunkregen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welterex.unclaimedchunkregen.config.DurationParser;

import org.junit.jupiter.api.Test;

class DurationParserTest {

    private static final long MINUTE = 60_000L;
    /**
     * 1,440 minutes of 60,000 ms each make 86,400,000 ms.
     */
    private static final long DAY = 1_440 * MINUTE;

    @Test
    void unitsInEnglishAndFrenchGluedOrSpaced() {
        assertEquals(30_000L, DurationParser.parse("30s"));
        assertEquals(30_000L, DurationParser.parse("30 secondes"));
        assertEquals(90 * MINUTE, DurationParser.parse("90min"));
        assertEquals(90 * MINUTE, DurationParser.parse("90 m"));
        assertEquals(12 * 60 * MINUTE, DurationParser.parse("12 Heures"));
        assertEquals(7 * DAY, DurationParser.parse("7j"));
        assertEquals(3 * DAY, DurationParser.parse("3"));
        assertEquals(14 * DAY, DurationParser.parse("2 semaines"));
        assertEquals(30 * DAY, DurationParser.parse("1mo"));
        assertEquals(365 * DAY, DurationParser.parse("1 an"));
    }

    @Test
    void badInputFallsBackToSevenDaysAndAnUnknownUnitToDays() {
        assertEquals(DurationParser.DEFAULT_MILLIS, DurationParser.parse(null));
        assertEquals(DurationParser.DEFAULT_MILLIS, DurationParser.parse("  "));
        assertEquals(DurationParser.DEFAULT_MILLIS, DurationParser.parse("jamais"));
        // Twenty digits exceed the long range, so the number fails and the default applies.
        assertEquals(DurationParser.DEFAULT_MILLIS, DurationParser.parse("99999999999999999999"));
        assertEquals(5 * DAY, DurationParser.parse("5 fortnights"));
    }
}
