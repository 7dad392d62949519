package ru.melrivan.assistant.calendar

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.util.TimeZone
import ru.melrivan.assistant.settings.AxePreferences

/** Puts events with a reminder into the system calendar. */
class CalendarHelper(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Adds the event to the first calendar the app may write to and returns its id, or -1 when
     * there is no such calendar or no calendar permission. An event with the same title and start
     * already in that calendar is not added again; its id is returned.
     */
    fun addEvent(
        title: String,
        description: String,
        location: String = "",
        start: Long,
        end: Long,
        reminderMinutes: Int = AxePreferences.get(appContext).current().calendarReminderMinutes,
    ): Long {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) return -1
        return try {
            val resolver = appContext.contentResolver
            val calendarId = resolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL),
                null, null, null
            )?.use { cursor ->
                var found: Long? = null
                while (found == null && cursor.moveToNext()) {
                    if (cursor.getInt(1) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) found = cursor.getLong(0)
                }
                found
            } ?: return -1
            resolver.query(
                CalendarContract.Events.CONTENT_URI,
                arrayOf(CalendarContract.Events._ID),
                "${CalendarContract.Events.CALENDAR_ID} = ? AND ${CalendarContract.Events.TITLE} = ? AND ${CalendarContract.Events.DTSTART} = ?",
                arrayOf(calendarId.toString(), title, start.toString()), null
            )?.use { cursor -> if (cursor.moveToFirst()) return cursor.getLong(0) }
            val event = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DESCRIPTION, description)
                put(CalendarContract.Events.EVENT_LOCATION, location)
                put(CalendarContract.Events.DTSTART, start)
                put(CalendarContract.Events.DTEND, end)
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            }
            val uri = resolver.insert(CalendarContract.Events.CONTENT_URI, event) ?: return -1
            val eventId = ContentUris.parseId(uri)
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, eventId)
                put(CalendarContract.Reminders.MINUTES, reminderMinutes)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            })
            eventId
        } catch (_: SecurityException) {
            -1
        }
    }
}
