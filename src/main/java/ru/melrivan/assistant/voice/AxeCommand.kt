/*
 * Defines a closed set of command values: variants with arguments are data classes compared by
 * value, argument-free variants are singleton data objects, and Unknown carries a reason string,
 * so a when over AxeCommand can be checked for exhaustiveness.
 */
package ru.melrivan.assistant.voice

/**
 * Команда голосового ассистента.
 */
sealed class AxeCommand {
    /**
     * When no label is passed, it defaults to "Будильник".
     */
    data class SetAlarm(val triggerAtMillis: Long, val label: String = "Будильник") : AxeCommand()
    data class SaveNote(val text: String, val remindAtMillis: Long? = null) : AxeCommand()
    data class CreateProject(
        val address: String,
        val note: String,
        val visitAtMillis: Long?
    ) : AxeCommand()
    data class AddProjectInfo(val addressHint: String, val info: String) : AxeCommand()
    /**
     * Name and note default to empty strings, so only phone must be supplied.
     */
    data class SaveCustomer(val phone: String, val name: String = "", val note: String = "") : AxeCommand()
    data object ListProjects : AxeCommand()
    data object ListAlarms : AxeCommand()
    data object ListCustomers : AxeCommand()
    data object ExportCustomers : AxeCommand()
    data object SyncCalendar : AxeCommand()
    data object StopListening : AxeCommand()
    data object Help : AxeCommand()
    data class Unknown(val reason: String) : AxeCommand()
}
