/*
 * Formats timestamps and reads the current time in a time zone whose ID is kept in app
 * preferences, with EUROPE_SOFIA as the fallback. Every method reads currentTimeZone again on each
 * call, so a changed preference applies from the next call on. getDayDateMonth builds its label
 * from today and yesterday checks, falls back to getDayOfWeek for older dates, and takes the
 * day-and-month part from FormatterHelper.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtil {

	/**
	 * Read from the "current_timezone" preference on each access; the value is a zone ID handed to
	 * TimeZone.getTimeZone.
	 */
	public val currentTimeZone: String
		get() = SharedPreferencesHelper.getAppPrefs().getString("current_timezone", EUROPE_SOFIA)

	fun getGmT2TimeZoneInMillis(): Long{
		return getGmT2TimeZoneInMillis(null)
	}

	/**
	 * Sets the zone and a fresh calendar on the given format, or on a new default DateFormat when
	 * null, then returns that calendar's instant in epoch milliseconds, which are the same
	 * whatever the zone; a caller's format stays switched to currentTimeZone afterwards.
	 */
	fun getGmT2TimeZoneInMillis(dateFormat: DateFormat?): Long {
		val tz: TimeZone = TimeZone.getTimeZone(currentTimeZone)
		val format = dateFormat ?: DateFormat.getInstance()
		format.timeZone = tz
		format.calendar = Calendar.getInstance(tz)
        return format.calendar.time.time
    }


    /**
     * Current moment rendered with the DATEFORMAT pattern in currentTimeZone.
     */
    fun GetGMT2DateTimeAsString(): String {
        val dateFormat = SimpleDateFormat(DATEFORMAT)
        dateFormat.timeZone = TimeZone.getTimeZone(currentTimeZone)
        val date = Date()
        return dateFormat.format(date)
    }

    /**
     * Maps the DAY_OF_WEEK field, computed in currentTimeZone, to its string resource; e.g. a time
     * whose field equals Calendar.MONDAY yields R.string.monday.
     */
    fun getDayOfWeek(context: Context, time: Long): String? {
		val day: String?
		val calendar = Calendar.getInstance(TimeZone.getTimeZone(currentTimeZone), Locale.getDefault())
		calendar.timeInMillis = time
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			day = context.getString(R.string.monday)
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
			day = context.getString(R.string.tuesday)
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
			day = context.getString(R.string.wednesday)
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
			day = context.getString(R.string.thursday)
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
			day = context.getString(R.string.friday)
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			day = context.getString(R.string.saturday)
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			day = context.getString(R.string.sunday)
		} else {
			day = null
		}
		return day
	}

	/**
	 * Yields the today string, the day-month text and the recorded string in parentheses, or the
	 * yesterday string and the day-month text, each with a leading space; otherwise it yields the
	 * weekday name and the day-month text.
	 */
	fun getDayDateMonth(context: Context, time: Long): String {
		val calendar = Calendar.getInstance(TimeZone.getTimeZone(currentTimeZone), Locale.getDefault())
		calendar.timeInMillis = time
		// The reference days come from Calendar.getInstance() in the device default zone, while
		// the given time is broken down in currentTimeZone.
		val current = Calendar.getInstance()
		val yesterday = Calendar.getInstance()
		// Subtracting one DATE rolls month and year too, so on the first of a month the comparison
		// uses the previous month's last day.
		yesterday.add(Calendar.DATE, -1)
		val returnStringBuilder = StringBuilder()
		if (calendar.get(Calendar.DAY_OF_MONTH) == current.get(Calendar.DAY_OF_MONTH)
				&& calendar.get(Calendar.MONTH) == current.get(Calendar.MONTH) && calendar.get(Calendar.YEAR) == current.get(Calendar.YEAR)) {
			val recorded = context.getString(R.string.recorded)
			returnStringBuilder.append(" ").append(context.getString(R.string.today)).append(", ").append(FormatterHelper.getDayMonthFormat(time)).append(" (").append(recorded).append(")")
		} else if (calendar.get(Calendar.DAY_OF_MONTH) == yesterday.get(Calendar.DAY_OF_MONTH)
				&& calendar.get(Calendar.MONTH) == yesterday.get(Calendar.MONTH) && calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) {
			returnStringBuilder.append(" ").append(context.getString(R.string.yesterday)).append(", ").append(FormatterHelper.getDayMonthFormat(time))
		} else {
			returnStringBuilder.append(getDayOfWeek(context, time)).append(", ").append(FormatterHelper.getDayMonthFormat(time))
		}
		return returnStringBuilder.toString()
	}

	/**
	 * Hour and minute in currentTimeZone via HH_MM; 9:05 in that zone renders as "09:05".
	 */
	fun formatDateHHmm(time: Long): String {
		val calendar = Calendar.getInstance(TimeZone.getTimeZone(currentTimeZone))
		calendar.timeInMillis = time
		return android.text.format.DateFormat.format(HH_MM, calendar).toString()
	}

	fun formatDateHHmmss(time: Long): String {
		val calendar = Calendar.getInstance(TimeZone.getTimeZone(currentTimeZone))
		calendar.timeInMillis = time
		return android.text.format.DateFormat.format(HH_MM_SS, calendar).toString()
	}

	fun formatDateddMMyy(time: Long): String {
		val calendar = Calendar.getInstance(TimeZone.getTimeZone(currentTimeZone))
		calendar.timeInMillis = time
		return android.text.format.DateFormat.format(DD_MM_YY, calendar).toString()
	}
}
