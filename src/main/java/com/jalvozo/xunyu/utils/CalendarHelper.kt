/*
 * Adds an event with a five-minute alert reminder to the device calendar through the calendar
 * content provider. addCalendarEvent first gets a calendar id from getOrCreateCalendarId, which
 * queries existing calendars and, only when none is found, inserts a local calendar and queries
 * again. It then inserts the event row and a reminder row keyed by the new event's id. Failures
 * along this path come back as -1 or false rather than as exceptions from these helpers.
 */
package com.jalvozo.xunyu.utils

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.provider.CalendarContract
import java.util.Calendar
import java.util.TimeZone

object CalendarHelper {
    @JvmField val instance = this

    /**
     * Creates a visible calendar with owner access in the device's default time zone and returns
     * its row id, or -1 when the provider returns no URI. The query parameters mark the insert as
     * coming from a sync adapter for the given account, which the provider requires for creating
     * calendar rows.
     */
    private fun insertCalendar(context: Context): Long {
        val timeZone = TimeZone.getDefault()
        val value = ContentValues()
        value.put(CalendarContract.Calendars.NAME, "jalvozo")
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, "calendar@app.example")
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.android.jalvozo")
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "XIAODUZHANGHU")
        value.put(CalendarContract.Calendars.VISIBLE, 1)
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE)
        value.put(
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.CAL_ACCESS_OWNER
        )
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.id)
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, "calendar@app.example")
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0)

        var calendarUri = Uri.parse("content://com.android.calendar/calendars")
        calendarUri = calendarUri.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "calendar@app.example")
            .appendQueryParameter(
                CalendarContract.Calendars.ACCOUNT_TYPE,
                "com.android.jalvozo"
            )
            .build()

        val result = context.contentResolver.insert(calendarUri, value)
        return if (result == null) -1 else ContentUris.parseId(result)
    }

    /**
     * The returned id always comes from queryCalendarId, even after a successful insert, so it is
     * the first listed calendar rather than the insert's own row id; -1 means the query found
     * nothing and the insert failed.
     */
    private fun getOrCreateCalendarId(context: Context): Int {
        val calendarIdFirst = queryCalendarId(context)
        if (calendarIdFirst >= 0) {
            return calendarIdFirst
        }
        val id = insertCalendar(context)
        if (id < 0) {
            return -1
        } else {
            return queryCalendarId(context)
        }
    }

    /**
     * Returns the _ID of the first row the provider lists across all calendars, or -1 when the
     * cursor is null or empty, or when reading it throws; once obtained, the cursor is closed in
     * every case.
     */
    private fun queryCalendarId(context: Context): Int {
        var calendarId = -1
        val contentUri = Uri.parse("content://com.android.calendar/calendars")
        val cursorCalendar = context.contentResolver.query(contentUri, null, null, null, null)
            ?: return calendarId
        try {
            if (cursorCalendar.count > 0) {
                cursorCalendar.moveToFirst()
                calendarId = cursorCalendar.getInt(cursorCalendar.getColumnIndex(CalendarContract.Calendars._ID))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursorCalendar.close()
        }

        return calendarId
    }

    fun addCalendarEvent(
        context: Context?,
        title: String,
        description: String,
        time: Long,
        startTime: Long,
        endTime: Long,
    ): Boolean {
        // A null context returns false without touching the provider.
        if (context == null) {
            return false
        }
        val calId = getOrCreateCalendarId(context)
        if (calId < 0) {
            return false
        }
        //往日历中添加事件
        val mCalendar = Calendar.getInstance()
        mCalendar.timeInMillis = time
        mCalendar.timeInMillis = mCalendar.time.time + 5 * 60 * 1000
        val end = mCalendar.time.time
        val event = ContentValues()
        event.put("title", title)
        event.put("description", description)
        event.put("calendar_id", calId) //插入账户的id
        // Start and end are caller-supplied epoch milliseconds, while the event time zone below is
        // fixed rather than taken from the device.
        event.put(CalendarContract.Events.DTSTART, startTime)
        event.put(CalendarContract.Events.DTEND, endTime)
        event.put(CalendarContract.Events.HAS_ALARM, 1)
        event.put("eventTimezone", "Asia/Shanghai")
        val calendarUri = Uri.parse("content://com.android.calendar/events")
        // A null URI means the provider rejected the event, so no reminder is attempted.
        val newEvent = context.contentResolver.insert(calendarUri, event) ?: return false
        //取得事件的id
        val id = ContentUris.parseId(newEvent)
        val values = ContentValues()
        values.put(CalendarContract.Reminders.EVENT_ID, id)
        //提前5分钟有提醒
        values.put(CalendarContract.Reminders.MINUTES, 5)
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        // If this insert fails, the event row already written stays in the calendar while the
        // method reports false.
        context.contentResolver.insert(Uri.parse("content://com.android.calendar/reminders"), values) ?: return false
        return true
    }
}
