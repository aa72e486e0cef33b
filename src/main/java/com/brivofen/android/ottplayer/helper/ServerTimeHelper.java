package com.brivofen.android.ottplayer.helper;

import com.brivofen.android.ottplayer.utils.TimeUtil;
import com.brivofen.android.ottplayer.utils.TimeUtilKt;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * "Now" as the server sees it: the device clock corrected by the offset between the last server
 * time received (config and device settings responses) and the device clock at that moment. Until
 * a server time arrives the offset is 0, so the device clock is used.
 */
public class ServerTimeHelper {

    /**
     * Server time minus device time, in milliseconds.
     */
    private static volatile long serverTimeOffset;

    /**
     * serverTime is epoch milliseconds, the unit of getCurrentTime(). A missing (null or 0) value
     * keeps the previous offset.
     */
    public static void onServerTimeReceived(Long serverTime) {
        if (serverTime == null || serverTime <= 0) {
            return;
        }
        serverTimeOffset = serverTime - System.currentTimeMillis();
    }

    /**
     * Server-corrected now, epoch milliseconds.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /**
     * Same as getCurrentTime(), read through the given format as TimeUtil.getGmT2TimeZoneInMillis
     * does, which sets the format's zone to the current time zone.
     */
    public static long getCurrentTime(DateFormat dateFormat) {
        return TimeUtil.INSTANCE.getGmT2TimeZoneInMillis(dateFormat) + serverTimeOffset;
    }

    /**
     * Server-corrected now, epoch seconds.
     */
    public static long getCurrentTimeInSecconds() {
        return getCurrentTime() / 1000L;
    }

    /**
     * Server-corrected now, epoch milliseconds, read from a Europe/Sofia calendar.
     */
    public static long getCurrentSofiaTime() {
        return Calendar.getInstance(TimeZone.getTimeZone(TimeUtilKt.EUROPE_SOFIA)).getTimeInMillis()
                + serverTimeOffset;
    }
}
