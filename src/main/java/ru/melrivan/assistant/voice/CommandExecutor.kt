/*
 * Turns a recognised command into repository writes, alarm scheduling and optional calendar
 * events, then returns a CommandResult holding a Russian spoken reply and a success flag. Callers
 * go through execute, which picks the handler and turns any handler exception other than
 * cancellation into a failed reply. It then logs the raw text with that reply. Handlers that
 * schedule alarms first store a record in the repository and pass its id to the scheduler. The
 * autoCalendar preference is read at the moment each handler runs, so a settings change applies to
 * the next command.
 */
package ru.melrivan.assistant.voice

import android.content.Context
import kotlinx.coroutines.CancellationException
import ru.melrivan.assistant.AxeApp
import ru.melrivan.assistant.alarm.AlarmScheduler
import ru.melrivan.assistant.calendar.CalendarHelper
import ru.melrivan.assistant.data.AxeRepository
import ru.melrivan.assistant.settings.AxePreferences
import ru.melrivan.assistant.util.DateTimeRu

/**
 * Executes recognised [AxeCommand]s against the repository, the alarm scheduler
 * and the calendar, and builds the spoken reply for each of them.
 */
class CommandExecutor(private val context: Context) {

    /**
     * A getter, not a stored value, so each use reads the repository from the application instance
     * at that moment.
     */
    private val repo: AxeRepository get() = AxeApp.instance.repository
    private val scheduler = AlarmScheduler(context)
    private val calendar = CalendarHelper(context)
    private val prefs = AxePreferences.get(context)

    /**
     * The when is used as an expression with no else branch, so it must cover every AxeCommand
     * case, and a new command needs its own branch here.
     */
    suspend fun execute(command: AxeCommand, rawText: String): CommandResult {
        val result = try {
            when (command) {
                is AxeCommand.SetAlarm -> setAlarm(command)
                is AxeCommand.CreateProject -> createProject(command)
                is AxeCommand.AddProjectInfo -> addProjectInfo(command)
                is AxeCommand.SaveCustomer -> saveCustomer(command)
                is AxeCommand.SaveNote -> saveNote(command)
                AxeCommand.ListAlarms -> listAlarms()
                AxeCommand.ListProjects -> listProjects()
                AxeCommand.ListCustomers -> listCustomers()
                AxeCommand.ExportCustomers -> exportCustomers()
                AxeCommand.SyncCalendar -> syncCalendar()
                AxeCommand.Help -> help()
                // Only a reply is produced here; nothing in this class stops listening.
                AxeCommand.StopListening -> CommandResult("Хорошо, останавливаю прослушивание.")
                is AxeCommand.Unknown -> CommandResult(command.reason, false)
            }
        } catch (e: Throwable) {
            // Cancellation stops the caller as usual. Any other exception from a handler,
            // including ones from createProject and saveNote, which have no own try, becomes a
            // failed result. Data written before the failure stays saved.
            if (e is CancellationException) throw e
            // A null exception message falls back to a generic word, so the reply is never left
            // empty.
            CommandResult("Сбой команды: ${e.message ?: "ошибка"}", false)
        }

        // Log every command; a logging failure never breaks the reply.
        try { repo.logCommand(rawText, result.spokenReply) } catch (_: Throwable) { }
        return result
    }

    private suspend fun setAlarm(cmd: AxeCommand.SetAlarm): CommandResult {
        // A time equal to the current millisecond also counts as past; nothing is stored or
        // scheduled in that case.
        if (cmd.triggerAtMillis <= System.currentTimeMillis()) {
            return CommandResult("Это время уже прошло. Уточните дату и время.", false)
        }
        return try {
            // The record is saved before scheduling because the scheduler needs its id, so the
            // record stays even when scheduling fails.
            val id = repo.addAlarm(cmd.triggerAtMillis, cmd.label)
            // An exception from the scheduler is treated the same as a false return, which leads
            // to the permission hint instead of the outer catch.
            val scheduled = try {
                scheduler.schedule(id, cmd.triggerAtMillis, cmd.label)
            } catch (_: Throwable) {
                false
            }
            // The reply is marked failed, although the alarm is already stored.
            if (!scheduled) {
                return CommandResult(
                    "Будильник на ${DateTimeRu.formatSpoken(cmd.triggerAtMillis)} сохранён, " +
                        "но системе нужно разрешение на точные будильники. " +
                        "Откройте Ещё → Точные будильники.",
                    false
                )
            }
            // Optional auto-calendar export.
            var calPart = ""
            if (prefs.current().autoCalendar) {
                try {
                    // The event lasts 600_000 ms, which is ten minutes from the trigger time.
                    val eventId = calendar.addEvent(
                        title = "Акс: ${cmd.label}",
                        description = "Будильник из приложения Акс",
                        start = cmd.triggerAtMillis,
                        end = cmd.triggerAtMillis + 600_000L,
                        reminderMinutes = 0
                    )
                    // The calendar sentence is added only for a positive id. Calendar errors are
                    // swallowed, so the alarm still reports success.
                    if (eventId > 0) calPart = " Добавил в календарь."
                } catch (_: Throwable) { /* non-critical */ }
            }
            CommandResult("Готово. Будильник на ${DateTimeRu.formatSpoken(cmd.triggerAtMillis)} установлен.$calPart")
        } catch (t: Throwable) {
            // Reached when the repository write throws, for example in addAlarm.
            CommandResult("Не удалось завести будильник: ${t.message ?: "ошибка"}", false)
        }
    }

    private suspend fun createProject(cmd: AxeCommand.CreateProject): CommandResult {
        // The project is saved before any reminder work, so a later failure in this method still
        // leaves it stored.
        repo.addProject(cmd.address, cmd.note, cmd.visitAtMillis)

        // If a visit time is known, also set a reminder alarm + optional calendar event.
        var remindPart = ""
        cmd.visitAtMillis?.let { visit ->
            val remindAt = visit - 30 * 60_000L
            if (remindAt > System.currentTimeMillis()) {
                val alarmId = repo.addAlarm(remindAt, "Замер: ${cmd.address}")
                if (!scheduler.schedule(alarmId, remindAt, "Замер: ${cmd.address}")) {
                    remindPart = " Напоминание сохранено, но системе нужно разрешение на точные будильники."
                }
            }
            // This check sits outside the reminder condition, so a one-hour calendar event is
            // added even when the reminder time has already passed.
            if (prefs.current().autoCalendar) {
                calendar.addEvent(
                    title = "Замер: ${cmd.address}",
                    description = cmd.note.ifBlank { "Проект Акс" },
                    location = cmd.address,
                    start = visit,
                    end = visit + 3_600_000L
                )
            }
        }

        // Each optional part starts with a space, so missing parts leave no stray spacing in the
        // reply.
        val visitPart = cmd.visitAtMillis?.let { " Визит ${DateTimeRu.formatSpoken(it)}." } ?: ""
        val notePart = if (cmd.note.isNotBlank()) " Пометка: ${cmd.note}." else ""
        return CommandResult("Проект по адресу ${cmd.address} создан.$visitPart$notePart$remindPart")
    }

    private suspend fun addProjectInfo(cmd: AxeCommand.AddProjectInfo): CommandResult {
        // A null result means no project matched the hint; nothing is written in that case and the
        // reply is marked failed.
        val project = repo.appendProjectInfoByAddress(cmd.addressHint, cmd.info)
            ?: return CommandResult("Не нашёл проект по адресу ${cmd.addressHint}.", false)
        return CommandResult("Добавил информацию в проект ${project.address}: ${cmd.info}")
    }

    private suspend fun saveCustomer(cmd: AxeCommand.SaveCustomer): CommandResult {
        repo.addCustomer(cmd.phone, cmd.name, cmd.note)
        // A blank name is dropped so the reply does not get a double space before the phone
        // number.
        val namePart = if (cmd.name.isNotBlank()) " ${cmd.name}" else ""
        return CommandResult("Номер$namePart ${cmd.phone} сохранён в базу.")
    }

    private suspend fun saveNote(cmd: AxeCommand.SaveNote): CommandResult {
        repo.addNote(cmd.text, cmd.remindAtMillis)
        cmd.remindAtMillis?.let { at ->
            if (at > System.currentTimeMillis()) {
                // The stored alarm gets a fixed label, while the scheduler receives the first 40
                // characters of the note text. The schedule result is not checked, so the reply
                // gives no permission hint.
                val id = repo.addAlarm(at, "Напоминание")
                scheduler.schedule(id, at, cmd.text.take(40))
                // The calendar event lasts 30 minutes from the reminder time.
                if (prefs.current().autoCalendar) {
                    calendar.addEvent(
                        title = "Акс: ${cmd.text.take(40)}",
                        description = cmd.text,
                        start = at,
                        end = at + 30 * 60_000L
                    )
                }
            }
        }
        // The reply reports success whenever the writes above did not throw.
        return CommandResult("Записал: ${cmd.text}")
    }

    private suspend fun listAlarms(): CommandResult {
        val alarms = repo.getEnabledAlarms()
        if (alarms.isEmpty()) return CommandResult("Активных будильников нет.")
        // At most five alarms are spoken, joined with ". ". With seven enabled alarms, only the
        // first five in repository order are read out.
        val spoken = alarms.take(5).joinToString(". ") {
            "${it.label} на ${DateTimeRu.formatSpoken(it.triggerAtMillis)}"
        }
        return CommandResult("Активные будильники: $spoken")
    }

    private suspend fun listProjects(): CommandResult {
        val projects = repo.getProjectsOnce()
        if (projects.isEmpty()) return CommandResult("Проектов пока нет.")
        val spoken = projects.take(5).joinToString(". ") {
            // Projects without a visit time are spoken as the address alone.
            val visit = it.visitAtMillis?.let { v -> ", визит ${DateTimeRu.formatSpoken(v)}" } ?: ""
            "${it.address}$visit"
        }
        return CommandResult("Проекты: $spoken")
    }

    private suspend fun listCustomers(): CommandResult {
        val customers = repo.getCustomersOnce()
        if (customers.isEmpty()) return CommandResult("В базе клиентов пусто.")
        val spoken = customers.take(5).joinToString(". ") {
            // A blank name is replaced with a generic word so each entry still starts with a
            // label.
            val name = it.name.ifBlank { "заказчик" }
            "$name ${it.phone}"
        }
        return CommandResult("Клиенты: $spoken")
    }

    /**
     * No file is written here. The shareCsv flag tells the caller to build the CSV.
     */
    private suspend fun exportCustomers(): CommandResult {
        val customers = repo.getCustomersOnce()
        // An empty base gives a failed result without the shareCsv flag, so the caller has nothing
        // to export.
        if (customers.isEmpty()) {
            return CommandResult("Нечего экспортировать — база клиентов пуста.", false)
        }
        return CommandResult(
            "Готовлю CSV с ${customers.size} клиентами.",
            shareCsv = true
        )
    }

    private suspend fun syncCalendar(): CommandResult {
        if (!prefs.current().autoCalendar) {
            return CommandResult("Автокалендарь выключен. Включите в настройках.", false)
        }
        // Counts the events the calendar accepted; it decides which of the two replies is spoken.
        var added = 0
        // One timestamp is taken up front so both lists are filtered against the same moment.
        val now = System.currentTimeMillis()
        // Sync alarms
        repo.getEnabledAlarms().filter { it.triggerAtMillis > now }.forEach { a ->
            val id = calendar.addEvent(
                title = "Акс: ${a.label}",
                description = "Будильник Акс",
                start = a.triggerAtMillis,
                end = a.triggerAtMillis + 600_000L,
                reminderMinutes = 0
            )
            // Any id of zero or more is counted as added.
            if (id >= 0) added++
        }
        // Sync project visits
        repo.getProjectsOnce().mapNotNull { p -> p.visitAtMillis?.let { p to it } }
            .filter { it.second > now }
            .forEach { (p, visit) ->
                val id = calendar.addEvent(
                    title = "Замер: ${p.address}",
                    description = p.note,
                    location = p.address,
                    start = visit,
                    end = visit + 3_600_000L
                )
                if (id >= 0) added++
            }
        // When nothing was added, the reply is still a success, because only the
        // disabled-preference case above is marked failed.
        return CommandResult(
            if (added > 0) "Синхронизировал $added событий с календарём."
            else "Будущих событий для календаря не нашёл."
        )
    }

    /**
     * Fixed text; it does not touch the repository or the preferences.
     */
    private fun help(): CommandResult = CommandResult(
        "Я Акс. Могу завести будильник, создать проект с адресом и пометкой, " +
            "записать номер заказчика в базу, сделать заметку, выгрузить клиентов в CSV " +
            "и добавить события в Google Календарь. Например: Акс, заведи будильник завтра на 8 утра."
    )
}
