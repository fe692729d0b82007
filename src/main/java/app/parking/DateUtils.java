/*
 * Static helpers that turn server timestamps into local values and display text, plus small
 * formatters for money, durations and clock times. Several timestamp methods follow the same
 * steps. A "Z" is rewritten to "+00:00", and the presence of "T" picks the 'T'-separated pattern.
 * The text is parsed as UTC up to the minute or second, and the resulting instant is formatted or
 * compared in the default time zone. Parse failures are printed and replaced by a fallback of now,
 * 0, false or null, depending on the method. isWithinRange and isInList check a date or weekday
 * name against a ParkingRate3's date range and valid-day list, and getDayOfWeekName gives the
 * English short name that isInList can match.
 */
package app.parking;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Returns whole minutes from now until the UTC time in dateEnd plus offsetMinutes and
     * extraMinutes, and a past time gives a negative count. Example: dateEnd 90 minutes ahead with
     * offset 15 and extra 0 gives 105. If parsing fails, the target stays the current time and the
     * offsets are not added, so the result is 0.
     */
    public static int minutesUntil(String dateEnd, int offsetMinutes, int extraMinutes) {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (dateEnd.contains("Z")) {
            dateEnd = dateEnd.replace("Z", "+00:00");
        }
        if (dateEnd.contains("T")) {
            // Only the date, hour (0-23) and minute are read, so seconds and any "+00:00" after
            // them are left unparsed.
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        }
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat2.setTimeZone(TimeZone.getDefault());
        try {
            // The seconds written by the local formatter are always 00, because the first parse
            // reads only up to the minute.
            Date parse = simpleDateFormat2.parse(simpleDateFormat2.format(simpleDateFormat.parse(dateEnd)));
            date = new Date(parse.getTime() + (offsetMinutes + extraMinutes) * 60000L);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Now is taken in whole seconds, so the fraction of the current second is dropped before
        // the millisecond difference is divided by 60000. Division truncates toward zero, so a
        // target less than a minute ahead or behind gives 0.
        return (int) ((date.getTime() - (currentEpochSeconds() * 1000)) / 60000);
    }

    /**
     * Builds the current UTC time as yyyy-MM-dd, a literal T, HH:mm:ss and a trailing Z, reading
     * the date and the time from two separate new Date() calls.
     */
    public static String nowUtcIsoTimestamp() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String format = simpleDateFormat.format(new Date());
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm:ss");
        simpleDateFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format + "T" + simpleDateFormat2.format(new Date()) + "Z";
    }

    public static long currentEpochSeconds() {
        // Milliseconds are truncated, so any two calls within the same second return the same
        // value.
        return System.currentTimeMillis() / 1000;
    }

    // Seconds since local midnight when the timestamp falls on today, else 0.
    public static int todaySecondsOfDay(String timestamp) {
        // The timestamp is read as UTC up to the seconds, and text after the seconds, such as a Z
        // or an offset, is not read. Example: in a zone at UTC-5, a timestamp at 15:30:20 UTC that
        // falls on today locally is 10:30:20 local time, giving 10*3600 + 30*60 + 20 = 37820.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm:ss");
        simpleDateFormat2.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormat3.setTimeZone(TimeZone.getDefault());
        int seconds = 0;
        try {
            String format = simpleDateFormat3.format(simpleDateFormat.parse(timestamp));
            Calendar instance = Calendar.getInstance();
            int year = instance.get(Calendar.YEAR);
            int month = instance.get(Calendar.MONTH) + 1;
            int day = instance.get(Calendar.DAY_OF_MONTH);
            // The timestamp's local calendar date is compared with today's local date one field at
            // a time. MONTH is 0-based, so +1.
            if (year == Integer.parseInt(format.split("-")[0]) && month == Integer.parseInt(format.split("-")[1]) && day == Integer.parseInt(format.split("-")[2])) {
                // The same instant is reformatted as local HH:mm:ss, and its three parts are
                // summed into seconds.
                String[] split = simpleDateFormat2.format(simpleDateFormat.parse(timestamp)).split(":");
                seconds = (Integer.parseInt(split[0]) * 3600) + (Integer.parseInt(split[1]) * 60) + Integer.parseInt(split[2]);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return seconds;
    }

    /**
     * Uses the same local-date test as todaySecondsOfDay without counting seconds. An unparsable
     * timestamp gives false.
     */
    public static Boolean isToday(String timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormat2.setTimeZone(TimeZone.getDefault());
        try {
            String format = simpleDateFormat2.format(simpleDateFormat.parse(timestamp));
            Calendar instance = Calendar.getInstance();
            int year = instance.get(Calendar.YEAR);
            int month = instance.get(Calendar.MONTH) + 1;
            int day = instance.get(Calendar.DAY_OF_MONTH);
            if (year == Integer.parseInt(format.split("-")[0]) && month == Integer.parseInt(format.split("-")[1]) && day == Integer.parseInt(format.split("-")[2])) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Boolean isAtDayEdge(String timestamp) {
        boolean atEdge = false;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (timestamp.contains("Z")) {
            timestamp = timestamp.replace("Z", "+00:00");
        }
        if (timestamp.contains("T")) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        }
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Date.getHours() reports the hour in the default time zone, not UTC, so the test is
            // on the local hour. Example: 05:00 UTC in a UTC-5 zone gives hour 0 and true, while
            // 12:00 UTC gives hour 7 and false. An unparsable timestamp gives false.
            int hours = simpleDateFormat.parse(timestamp).getHours();
            if (hours == 0 || hours == 23) {
                atEdge = true;
            }
            return atEdge;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String formatIsoTimestamp(Calendar calendar) {
        // Formats the calendar's instant in UTC, with seconds and the zone suffix from the ZZZZZ
        // field. The calendar's own time zone is not used.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(calendar.getTime());
    }

    public static String currentIsoTimestamp() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        String format = simpleDateFormat.format(new Date());
        // Returns the current instant in the same UTC format as formatIsoTimestamp.
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        simpleDateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat2.format(new Date());
    }

    public static String formatPrice(int cents) {
        // Splits cents into dollars and a remainder, and pads a single-digit remainder with 0. So
        // 1205 gives "$12.05" and 1250 gives "$12.50".
        int dollars = cents / 100;
        int remainder = cents - (dollars * 100);
        return remainder < 10 ? String.format("$%d.%s", dollars, "0" + remainder) : String.format("$%d.%d", dollars, remainder);
    }

    public static String formatDurationMinutes(int minutes) {
        // Splits minutes into hours and leftover minutes: 45 gives "45 Mins", 60 gives "1 Hr" and
        // 125 gives "2 Hrs 5 Mins". Only the hour word has a singular form, so 61 gives "1 Hr 1
        // Mins" and 0 gives "0 Mins".
        int hours = minutes / 60;
        int remainingMinutes = minutes - (hours * 60);
        if (hours == 0) {
            return String.format("%d Mins", remainingMinutes);
        } else if (remainingMinutes == 0) {
            if (hours == 1) {
                return String.format("%d Hr", hours);
            }
            return String.format("%d Hrs", hours);
        } else if (hours == 1) {
            return String.format("%d Hr %d Mins", hours, remainingMinutes);
        } else {
            return String.format("%d Hrs %d Mins", hours, remainingMinutes);
        }
    }

    // Seconds since midnight to 12-hour clock text; hours past 24 wrap into the next morning.
    public static String formatTimeOfDay(int seconds) {
        int hour = seconds / 3600;
        // The minute is computed from the full hour count before the hour is shifted into the
        // 12-hour range. Examples: 47100 seconds gives hour 13 and minute 5, shown as "1:05 PM".
        // 43200 gives "12 PM". 86400 gives hour 24, shown as "12 AM", and 90000 gives hour 25,
        // shown as "1 AM".
        int minute = (seconds / 60) - (hour * 60);
        String period = "PM";
        if (hour == 0) {
            period = "AM";
            hour = 12;
        } else if (hour < 12) {
            period = "AM";
        } else if (hour != 12) {
            if (hour > 24) {
                hour -= 24;
                period = "AM";
            } else if (hour == 24) {
                hour -= 12;
                period = "AM";
            } else {
                hour -= 12;
            }
        }
        return hour == 0 ? String.format("%02d %s", minute, period) : minute == 0 ? String.format("%d %s", hour, period) : String.format("%d:%02d %s", hour, minute, period);
    }

    public static String formatClockMinutes(int minutes) {
        // Renders minutes as H:MM, zero-padding the minutes by hand: 5 gives "0:05", 125 gives
        // "2:05" and 130 gives "2:10". Hours are not capped, so 1500 gives "25:00".
        int hours = minutes / 60;
        int remainingMinutes = minutes - (hours * 60);
        if (hours == 0) {
            if (remainingMinutes < 10) {
                return String.format("0:0%d", remainingMinutes);
            }
            return String.format("0:%d", remainingMinutes);
        } else if (remainingMinutes < 10) {
            return String.format("%d:0%d", hours, remainingMinutes);
        } else {
            return String.format("%d:%d", hours, remainingMinutes);
        }
    }

    public static List<Date> datesBetween(String startText, String endText) {
        ArrayList<Date> dates=new ArrayList<>();
        // Both texts are parsed at midnight in the default time zone, so each list entry is the
        // start of a local day. Example: days 1 and 4 of a month give entries for days 1, 2 and 3.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date endDate = null;
        Date startDate = null;
        try {
            startDate = simpleDateFormat.parse(startText);
            endDate = simpleDateFormat.parse(endText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar day = Calendar.getInstance();
        day.setTime(startDate);
        Calendar endDay = Calendar.getInstance();
        endDay.setTime(endDate);
        // Stops when the start calendar reaches the end calendar. The end date is excluded, so
        // equal dates, or a start after the end, give an empty list. If parsing fails, both dates
        // stay null.
        while (day.before(endDay)) {
            // Calendar.getTime() returns a new Date on each pass, so the later add() calls do not
            // change entries already in the list.
            dates.add(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dates;
    }

    public static Calendar calendarOf(int year, int month, int day) {
        // The month is 0-based as in Calendar, so 0 is January. Hour, minute, second and
        // millisecond keep the current time's values, because set(year, month, day) leaves them
        // unchanged.
        Calendar instance = Calendar.getInstance();
        instance.set(year, month, day);
        return instance;
    }

    public static SpannableString underlineText(String text) {
        SpannableString spannableString = new SpannableString(text);
        // The underline span covers the whole text, from index 0 to its length, with flags 0.
        spannableString.setSpan(new UnderlineSpan(),0, text.length(), 0);
        return spannableString;
    }

    public static String formatDateUs(String timestamp) {
        // Returns the local calendar date as MM-dd-yyyy, or null when parsing fails, and both
        // values go to the debug log. Example: 02:30 UTC in a zone at UTC-5 gives the previous
        // day's date. Text with neither "Z" nor "T" is parsed with the space pattern in the
        // default zone, so it is taken as local time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        if (timestamp.contains("Z")) {
            timestamp = timestamp.replace("Z", "+00:00");
            // The UTC zone is set for "Z" input. When "T" is present, the format is replaced with
            // one that reads the date, hour and minute in UTC, so the local date comes out right.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        if (timestamp.contains("T")) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
        simpleDateFormat2.setTimeZone(TimeZone.getDefault());
        String local = null;
        try {
            local = simpleDateFormat2.format(simpleDateFormat.parse(timestamp));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.d("UTC = " + timestamp, "Local = " + local);
        return local;
    }

    public static String formatAtTime(String timestamp) {
        // Every input is parsed as UTC, and the result is local time as "at h:mm a", such as "at
        // 3:05 PM" in an English locale. A parse failure gives null, which is also logged.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (timestamp.contains("Z")) {
            timestamp = timestamp.replace("Z", "+00:00");
        }
        if (timestamp.contains("T")) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        }
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("'at' h:mm a");
        simpleDateFormat2.setTimeZone(TimeZone.getDefault());
        String local = null;
        try {
            local = simpleDateFormat2.format(simpleDateFormat.parse(timestamp));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.d("UTC = " + timestamp, "Local = " + local);
        return local;
    }

    public static String formatDateAtTime(String timestamp) {
        // Works like formatAtTime but puts the local date first, giving yyyy-MM-dd at h:mm a, or
        // null when parsing fails.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (timestamp.contains("Z")) {
            timestamp = timestamp.replace("Z", "+00:00");
        }
        if (timestamp.contains("T")) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        }
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd 'at' h:mm a");
        simpleDateFormat2.setTimeZone(TimeZone.getDefault());
        String local = null;
        try {
            local = simpleDateFormat2.format(simpleDateFormat.parse(timestamp));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.d("UTC = " + timestamp, "Local = " + local);
        return local;
    }

    public static String formatDateTimeUs(String timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        if (timestamp.contains("Z")) {
            timestamp = timestamp.replace("Z", "+00:00");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        if (timestamp.contains("T")) {
            // With "T" present, this pattern also needs seconds and a zone offset. The offset in
            // the text, not the UTC zone set below, decides the instant. A "T" timestamp without
            // seconds or an offset fails and gives null.
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        }
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Hours are always two digits here (hh), as in "03:05 PM", while formatAtTime uses a
        // single h.
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MM-dd-yyyy 'at' hh:mm a", Locale.getDefault());
        simpleDateFormat2.setTimeZone(TimeZone.getDefault());
        String local = null;
        try {
            local = simpleDateFormat2.format(simpleDateFormat.parse(timestamp));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return local;
    }

    public static Boolean isWithinRange(Date date, ParkingRate3 parkingRate3) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date rangeStart = simpleDateFormat.parse(parkingRate3.getStartDate());
            Date rangeEnd = simpleDateFormat.parse(parkingRate3.getEndDate());
            // Both bounds are parsed at local midnight, and each bound is inclusive only at that
            // exact instant. Example: with an end date of day 10, a date at day 10 00:00 is
            // inside, but day 10 at 09:00 is after the end and gives false. A date on the start
            // day with a time of day is inside. Unparsable bounds give false.
            if ((rangeStart.before(date) && rangeEnd.after(date)) || rangeStart.compareTo(date) == 0 || rangeEnd.compareTo(date) == 0) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Calendar toCalendar(Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        return instance;
    }

    public static Boolean isInList(String day, ParkingRate3 parkingRate3) {
        // Compares day case-insensitively with each entry of getValidDays(), casting each entry to
        // String. An empty list gives FALSE. A short English name from getDayOfWeekName, such as
        // "Mon", matches an entry in any letter case.
        ArrayList validDays = parkingRate3.getValidDays();
        for (int i = 0; i < validDays.size(); i++) {
            if (day.equalsIgnoreCase((String) validDays.get(i))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    public static String getDayOfWeekName() {
        // EE with Locale.ENGLISH gives today's short weekday name, such as "Tue", in the default
        // time zone. format receives epoch milliseconds as a Long, which DateFormat accepts as a
        // Number.
        return new SimpleDateFormat("EE",Locale.ENGLISH).format(Calendar.getInstance().getTime().getTime());
    }
}
