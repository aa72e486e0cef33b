package com.brivofen.android.ottplayer.helper;

import com.brivofen.android.ottplayer.utils.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Each method first sets the shared formatter's zone to TimeUtil.INSTANCE.getCurrentTimeZone()
 * (formatElapsedTime: UTC) and then formats, so output follows the zone current at call time.
 * Formatting straight through a constant uses whatever zone the last call here left on it.
 */
public class FormatterHelper {


    /**
     * Pads with zeros to at least three digits; longer numbers are printed in full.
     */
    public static final String LEADING_ZEROS_3_DIGIT_FORMAT = "%03d";
    public static final SimpleDateFormat DEFAULT_FORMAT_DATE = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat DEFALT_FORMAT_DATE_SHORT = new SimpleDateFormat("dd.MM.yy");
    /**
     * MMMM prints the full month name in the device's default locale, e.g. "05 March".
     */
    public static final SimpleDateFormat SHORT_FORMAT_DATE = new SimpleDateFormat("dd MMMM");
    public static final SimpleDateFormat DEFAULT_FORMAT_TIME = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat SHORT_FORMAT_TIME = new SimpleDateFormat("mm:ss");
    /**
     * A single m gives minute-of-hour without padding: 10:05 yields "5", not the total minutes
     * since midnight.
     */
    public static final SimpleDateFormat MINUTES_FORMAT_TIME = new SimpleDateFormat("m");
    public static final SimpleDateFormat ELAPSED_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    /**
     * EEEE is the full weekday name, localised in the same way as SHORT_FORMAT_DATE.
     */
    public static final SimpleDateFormat FORMAT_DAY_OF_WEEK = new SimpleDateFormat("EEEE, dd.MM.yyyy");
    public static final String EUROPE_SOFIA = "Europe/Sofia";

    public static String formatDate(long timeStamp) {
        DEFAULT_FORMAT_DATE.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        // SimpleDateFormat.format(Object) takes the boxed long as milliseconds since the epoch, so
        // no Date is built; the other long overloads rely on the same behaviour.
        return DEFAULT_FORMAT_DATE.format(timeStamp);
    }

    public static String formatDateShort(long timeStamp) {
        DEFALT_FORMAT_DATE_SHORT.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFALT_FORMAT_DATE_SHORT.format(timeStamp);
    }

    public static String formatDateToMinutes(long timeStamp) {
        MINUTES_FORMAT_TIME.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return MINUTES_FORMAT_TIME.format(timeStamp);
    }

    public static String getDayMonthFormat(long timeStamp) {
        SHORT_FORMAT_DATE.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return SHORT_FORMAT_DATE.format(timeStamp);
    }

    public static String formatTime(long timeStamp) {
        DEFAULT_FORMAT_TIME.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_TIME.format(timeStamp);
    }

    public static String formatTime(Date timeStamp) {
        DEFAULT_FORMAT_TIME.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_TIME.format(timeStamp);
    }

    public static String formatDateDayOfWeek(long timeStamp) {
        FORMAT_DAY_OF_WEEK.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return FORMAT_DAY_OF_WEEK.format(timeStamp);
    }

    /**
     * Uses DEFAULT_FORMAT_TIME, so the output is HH:mm, the same as formatTime(long);
     * SHORT_FORMAT_TIME is not involved.
     */
    public static String formatShortTime(long timeStamp) {
        DEFAULT_FORMAT_TIME.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_TIME.format(timeStamp);
    }

    /**
     * The value is a duration in milliseconds. It is formatted in UTC, so no zone offset shifts
     * it: 3,723,000 gives "01:02:03". HH wraps after 24 hours.
     */
    public static String formatElapsedTime(long elapsedMillis) {
        ELAPSED_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        return ELAPSED_TIME_FORMAT.format(elapsedMillis);
    }

    public static String formatNumberWithLeadingZeros(int number) {
        // 7 gives "007", 1234 stays "1234", and -5 gives "-05".
        return String.format(LEADING_ZEROS_3_DIGIT_FORMAT, number);
    }

    /**
     * Same pattern and zone handling as formatDate(long), applied to a Date.
     */
    public static String formatDate(Date timeStamp) {
        DEFAULT_FORMAT_DATE.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_DATE.format(timeStamp);
    }
}
