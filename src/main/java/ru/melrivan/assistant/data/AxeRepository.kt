/*
 * Gathers the database's DAOs behind one class for alarms, projects, customers, notes and a
 * command log. The five public properties pass on each DAO's observe call, and suspend functions
 * do one-shot reads and edits. Edits to an existing row first load it by id, phone or address, and
 * do nothing if no row is found. Project notes and attachment lists are newline-joined text that
 * methods split, change and join again.
 */
package ru.melrivan.assistant.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AxeRepository(private val db: AxeDatabase) {
    val alarms = db.alarmDao().observeAll()
    val projects = db.projectDao().observeAll()
    val customers = db.customerDao().observeAll()
    val notes = db.noteDao().observeAll()
    val commandLog = db.commandLogDao().observeRecent()

    /**
     * New alarms always start enabled.
     */
    suspend fun addAlarm(triggerAt: Long, label: String): Long =
        db.alarmDao().insert(AlarmEntity(triggerAtMillis = triggerAt, label = label, enabled = true))

    suspend fun getAlarm(id: Long): AlarmEntity? = db.alarmDao().getById(id)

    suspend fun getEnabledAlarms(): List<AlarmEntity> = db.alarmDao().getEnabled()

    suspend fun setAlarmEnabled(id: Long, enabled: Boolean) {
        val alarm = db.alarmDao().getById(id) ?: return
        db.alarmDao().update(alarm.copy(enabled = enabled))
    }

    suspend fun updateAlarmTime(id: Long, triggerAt: Long) {
        val alarm = db.alarmDao().getById(id) ?: return
        // Rescheduling also turns the alarm back on, even if it had been disabled.
        db.alarmDao().update(alarm.copy(triggerAtMillis = triggerAt, enabled = true))
    }

    suspend fun deleteAlarm(id: Long) {
        db.alarmDao().deleteById(id)
    }

    suspend fun addProject(address: String, note: String, visitAt: Long?): Long =
        db.projectDao().insert(ProjectEntity(address = address, note = note, visitAtMillis = visitAt))

    suspend fun deleteProject(id: Long) {
        db.projectDao().deleteById(id)
    }

    /**
     * Phone is the duplicate key: a customer found by phone is updated rather than inserted, and
     * its existing id is returned.
     */
    suspend fun addCustomer(phone: String, name: String = "", note: String = ""): Long {
        val existing = db.customerDao().findByPhone(phone)
        return if (existing == null) {
            db.customerDao().insert(CustomerEntity(name = name, phone = phone, note = note))
        } else {
            db.customerDao().update(
                existing.copy(
                    name = name.ifBlank { existing.name },
                    note = note.ifBlank { existing.note },
                )
            )
            existing.id
        }
    }

    suspend fun deleteCustomer(id: Long) {
        db.customerDao().deleteById(id)
    }

    suspend fun getCustomersOnce(): List<CustomerEntity> = db.customerDao().getAll()

    suspend fun getProjectsOnce(): List<ProjectEntity> = db.projectDao().getAll()

    suspend fun appendProjectInfo(id: Long, info: String) {
        val project = db.projectDao().getById(id) ?: return
        // Example: note "roof" and info "  paint " give "roof\npaint". Blank parts are dropped, so
        // an empty note adds no leading newline.
        val merged = listOf(project.note, info.trim())
            .filter { it.isNotBlank() }
            .joinToString("\n")
        db.projectDao().update(project.copy(note = merged))
    }

    /**
     * Returns the project as loaded before the append, so its note lacks the new info. Returns
     * null when no address matches.
     */
    suspend fun appendProjectInfoByAddress(addressHint: String, info: String): ProjectEntity? {
        val project = db.projectDao().findByAddress(addressHint.trim()) ?: return null
        appendProjectInfo(project.id, info)
        return project
    }

    // Attachment edits read the list and write it back whole; one at a time, in call order, so
    // several images picked at once are all kept.
    private val attachmentLock = Mutex()

    suspend fun addProjectAttachment(id: Long, uri: String): Unit = attachmentLock.withLock {
        val project = db.projectDao().getById(id) ?: return@withLock
        // Parses one URI per line, trimmed, and skips blank lines.
        val items = project.attachmentUris.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toMutableList()
        // A URI already in the list is not added a second time.
        if (uri !in items) items.add(uri)
        db.projectDao().update(project.copy(attachmentUris = items.joinToString("\n")))
    }

    suspend fun removeProjectAttachment(id: Long, uri: String): Unit = attachmentLock.withLock {
        val project = db.projectDao().getById(id) ?: return@withLock
        val items = project.attachmentUris.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() && it != uri }
            .toList()
        db.projectDao().update(project.copy(attachmentUris = items.joinToString("\n")))
    }

    suspend fun addNote(text: String, remindAt: Long? = null): Long =
        db.noteDao().insert(NoteEntity(text = text, remindAt = remindAt))

    suspend fun deleteNote(id: Long) {
        db.noteDao().deleteById(id)
    }

    suspend fun logCommand(raw: String, result: String) {
        db.commandLogDao().insert(CommandLogEntity(raw = raw, result = result))
    }
}
