package ru.melrivan.assistant.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "alarms")
data class AlarmEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val triggerAtMillis: Long,
    val label: String,
    val enabled: Boolean,
)

/**
 * attachmentUris holds one URI per line; AxeRepository keeps it trimmed and free of duplicates.
 */
@Entity(tableName = "projects")
data class ProjectEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val address: String,
    val note: String,
    val visitAtMillis: Long?,
    val attachmentUris: String = "",
)

@Entity(tableName = "customers")
data class CustomerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String,
    val note: String,
)

@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val text: String,
    val remindAt: Long?,
)

@Entity(tableName = "command_log")
data class CommandLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val raw: String,
    val result: String,
)
