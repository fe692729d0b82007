/*
 * Checks how DateUtils parses and formats timestamps, prices, durations and clock texts, and how
 * it handles date ranges and a rate's day list. Before each test the default time zone is set to
 * UTC, and after it the saved zone is restored, because these methods read the default zone. Two
 * tests switch to New York to check which local date a UTC time falls on. utc() formats in UTC
 * whatever the default zone is. Checks against the current time leave a minute or two of margin.
 */
package app.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    private TimeZone saved;

    @Before
    public void utc() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    private static String utc(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    @Test
    public void minutesUntilAddsOffsetsAndGivesZeroOnBadInput() {
        long now = System.currentTimeMillis();
        // Trace: 90 minutes ahead plus offsets 10 and 5 gives 105; the pattern drops seconds and
        // time passes, so 103 to 105 is accepted.
        int m = DateUtils.minutesUntil(utc("yyyy-MM-dd HH:mm", now + 90 * 60000L), 10, 5);
        assertTrue("" + m, m >= 103 && m <= 105);
        assertTrue(DateUtils.minutesUntil(utc("yyyy-MM-dd HH:mm", now - 30 * 60000L), 0, 0) < -28);
        // Text that cannot be parsed gives 0 rather than an exception.
        assertEquals(0, DateUtils.minutesUntil("soon", 30, 30));
    }

    @Test
    public void todayChecks() {
        String today = utc("yyyy-MM-dd", System.currentTimeMillis());
        // 10:05:30 today is 36330 seconds; a timestamp on another day gives 0.
        assertEquals(10 * 3600 + 5 * 60 + 30, DateUtils.todaySecondsOfDay(today + "T10:05:30Z"));
        assertTrue(DateUtils.isToday(today + "T10:05:30Z"));
        assertEquals(0, DateUtils.todaySecondsOfDay("2001-01-01T10:05:30Z"));
        assertFalse(DateUtils.isToday("2001-01-01T10:05:30Z"));
        assertFalse(DateUtils.isToday("garbage"));

        // 23:10 and 00:30 count as the day's edge and 10:00 does not; both the "T…Z" form and
        // "yyyy-MM-dd HH:mm" are accepted.
        assertTrue(DateUtils.isAtDayEdge("2024-01-01T23:10:00Z"));
        assertTrue(DateUtils.isAtDayEdge("2024-01-01 00:30"));
        assertFalse(DateUtils.isAtDayEdge("2024-01-01T10:00:00Z"));
        assertFalse(DateUtils.isAtDayEdge("garbage"));
    }

    @Test
    public void utcHourTwelveIsNoonNotMidnight() {
        long now = System.currentTimeMillis();
        String today = utc("yyyy-MM-dd", now);
        // Today at 12:30 UTC: now, minus the milliseconds since UTC midnight, plus 12 h 30 min;
        // hour 12 must read as noon, not midnight.
        long noon = now - now % 86400000L + 12 * 3600000L + 30 * 60000L;
        int m = DateUtils.minutesUntil(today + "T12:30:00Z", 0, 0);
        assertTrue("" + m, Math.abs(m - (noon - now) / 60000) <= 1);
        assertEquals(12 * 3600 + 5 * 60 + 30, DateUtils.todaySecondsOfDay(today + "T12:05:30Z"));
        assertFalse(DateUtils.isAtDayEdge("2024-01-01T12:30:00Z"));
        assertEquals("at 12:30 PM", DateUtils.formatAtTime("2024-03-05T12:30:00Z"));
        // the host JVM's offset field reads "+0000" (not "+00:00")
        assertEquals("03-05-2024 at 12:30 PM", DateUtils.formatDateTimeUs("2024-03-05T12:30:00+0000"));

        // 12:00 UTC is 7 AM today in New York; 00:00 UTC would be yesterday evening there
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        SimpleDateFormat ny = new SimpleDateFormat("yyyy-MM-dd");
        // The formatter uses the New York default, so the date is New York's today.
        assertTrue(DateUtils.isToday(ny.format(new Date()) + "T12:00:00Z"));
    }

    @Test
    public void dateOfUtcTimestampIsTheLocalDate() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // 02:00 UTC on 6 March is 21:00 on 5 March in New York (UTC−5).
        assertEquals("03-05-2024", DateUtils.formatDateUs("2024-03-06T02:00:00Z"));
    }

    @Test
    public void priceDurationAndClockTexts() {
        // Cents become dollars with two decimals: 99 gives "$0.99".
        assertEquals("$12.05", DateUtils.formatPrice(1205));
        assertEquals("$12.30", DateUtils.formatPrice(1230));
        assertEquals("$0.99", DateUtils.formatPrice(99));

        assertEquals("45 Mins", DateUtils.formatDurationMinutes(45));
        assertEquals("1 Hr", DateUtils.formatDurationMinutes(60));
        assertEquals("2 Hrs", DateUtils.formatDurationMinutes(120));
        assertEquals("1 Hr 15 Mins", DateUtils.formatDurationMinutes(75));
        assertEquals("2 Hrs 30 Mins", DateUtils.formatDurationMinutes(150));

        assertEquals("12 AM", DateUtils.formatTimeOfDay(0));
        assertEquals("9:05 AM", DateUtils.formatTimeOfDay(9 * 3600 + 5 * 60));
        assertEquals("12 PM", DateUtils.formatTimeOfDay(12 * 3600));
        assertEquals("1:30 PM", DateUtils.formatTimeOfDay(13 * 3600 + 30 * 60));
        // Seconds past 24 h wrap into the next day: 25 h plus 60 s gives "1:01 AM".
        assertEquals("12 AM", DateUtils.formatTimeOfDay(24 * 3600));
        assertEquals("1:01 AM", DateUtils.formatTimeOfDay(25 * 3600 + 60));

        // Minutes become hours and two-digit minutes: 135 gives "2:15".
        assertEquals("0:09", DateUtils.formatClockMinutes(9));
        assertEquals("0:45", DateUtils.formatClockMinutes(45));
        assertEquals("1:05", DateUtils.formatClockMinutes(65));
        assertEquals("2:15", DateUtils.formatClockMinutes(135));
    }

    @Test
    public void timestampTexts() {
        assertEquals("03-05-2024", DateUtils.formatDateUs("2024-03-05T14:05:00Z"));
        assertEquals("03-05-2024", DateUtils.formatDateUs("2024-03-05 14:05"));
        assertEquals("2024-03-05 at 2:05 PM", DateUtils.formatDateAtTime("2024-03-05T14:05:00Z"));
    }

    @Test
    public void dateRangesAndValidDays() throws Exception {
        // Across the 2024 leap day this span counts three dates; equal start and end give none.
        assertEquals(3, DateUtils.datesBetween("2024-02-27", "2024-03-01").size());
        assertTrue(DateUtils.datesBetween("2024-03-01", "2024-03-01").isEmpty());

        // The rate from RatesTest.rate3("other") accepts 1 March 00:00 through 10 March 00:00 and
        // rejects noon on the 10th and 29 February.
        ParkingRate3 rate = new ParkingRate3(RatesTest.rate3("other"));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertTrue(DateUtils.isWithinRange(f.parse("2024-03-05 09:00"), rate));
        assertTrue(DateUtils.isWithinRange(f.parse("2024-03-01 00:00"), rate));
        assertTrue(DateUtils.isWithinRange(f.parse("2024-03-10 00:00"), rate));
        assertFalse(DateUtils.isWithinRange(f.parse("2024-03-10 12:00"), rate));
        assertFalse(DateUtils.isWithinRange(f.parse("2024-02-29 23:00"), rate));

        assertTrue(DateUtils.isInList("TUE", rate));
        assertFalse(DateUtils.isInList("Wed", rate));
    }

    @Test
    public void datesBetweenStartAfterEndIsEmpty() throws Exception {
        // run apart, so that an endless loop fails the test rather than hanging it
        FutureTask<List<Date>> task = new FutureTask<>(() -> DateUtils.datesBetween("2024-03-05", "2024-03-01"));
        Thread thread = new Thread(task);
        // A daemon thread cannot keep the JVM alive if the loop never ends; get throws a
        // TimeoutException after 10 s.
        thread.setDaemon(true);
        thread.start();
        assertTrue(task.get(10, TimeUnit.SECONDS).isEmpty());
    }
}
