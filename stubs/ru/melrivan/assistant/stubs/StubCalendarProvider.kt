/*
 * Stand-in for the system calendar provider (authority com.android.calendar), which Robolectric
 * does not have. It keeps calendars, events and reminders in memory, one list of rows a table,
 * and starts with one local calendar that its user owns. Tests and the start register it with
 * Robolectric.setupContentProvider(StubCalendarProvider::class.java, "com.android.calendar").
 */
package ru.melrivan.assistant.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract

class StubCalendarProvider : ContentProvider() {
    private val tables = mapOf(
        "calendars" to mutableListOf<Map<String, Any?>>(),
        "events" to mutableListOf(),
        "reminders" to mutableListOf(),
    )

    /** The rows of one table ("calendars", "events" or "reminders"), as they were inserted. */
    fun rows(table: String): List<Map<String, Any?>> = synchronized(tables) { tables.getValue(table).toList() }

    override fun onCreate(): Boolean {
        add("calendars", mapOf(
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME to "Календарь",
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL to CalendarContract.Calendars.CAL_ACCESS_OWNER,
        ))
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // A selection is read as "column = ?" terms joined by AND, each compared as text.
        val columnsAsked = selection?.split(" AND ")?.map { it.substringBefore("=").trim() }.orEmpty()
        val rows = rows(table(uri)).filter { uri.lastPathSegment?.toLongOrNull()?.let { id -> it["_id"] == id } ?: true }
            .filter { row -> columnsAsked.withIndex().all { (i, column) -> row[column]?.toString() == selectionArgs?.getOrNull(i) } }
        val columns = projection ?: rows.flatMap { it.keys }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = values?.keySet()?.associateWith { values.get(it) }.orEmpty()
        return ContentUris.withAppendedId(uri, add(table(uri), row))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun getType(uri: Uri): String? = null

    private fun table(uri: Uri): String = uri.pathSegments.first().also { require(it in tables) { "Unknown table: $uri" } }

    private fun add(table: String, row: Map<String, Any?>): Long = synchronized(tables) {
        val rows = tables.getValue(table)
        val id = rows.size + 1L
        rows.add(row + ("_id" to id))
        id
    }
}
