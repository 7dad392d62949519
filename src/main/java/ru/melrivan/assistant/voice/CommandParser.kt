/*
 * Turns a recognised voice phrase into an AxeCommand. parse removes the wake word through
 * WakeWordDetector and builds a lowercased copy with ё replaced by е for keyword checks. It then
 * tries the rules in a fixed order and returns the first match, so an earlier rule wins over a
 * later one for the same phrase. The DateTimeRu extractors and the label and name helpers receive
 * the text without the wake word in its original case. Phrases that match no rule are saved as a
 * customer if they contain a phone number; otherwise the result is Unknown with an example phrase.
 */
package ru.melrivan.assistant.voice

import ru.melrivan.assistant.AxeApp
import ru.melrivan.assistant.util.DateTimeRu

object CommandParser {

    fun stripWakeWord(raw: String, sensitivity: Int = 1): String =
        WakeWordDetector.stripWakeWord(raw, sensitivity)

    fun containsWakeWord(raw: String, sensitivity: Int = 1): Boolean =
        WakeWordDetector.containsWakeWord(raw, sensitivity)

    /**
     * The default sensitivity is read from preferences again on every call, so a changed setting
     * applies to the next phrase.
     */
    fun parse(rawInput: String, sensitivity: Int = defaultSensitivity()): AxeCommand {
        val withoutWake = stripWakeWord(rawInput, sensitivity)
        // Keywords are written with е, so replacing ё lets either spelling match. Trimming makes a
        // whitespace-only phrase count as blank below.
        val lower = withoutWake.lowercase().replace('ё', 'е').trim()

        if (lower.isBlank()) return AxeCommand.Unknown("Пустая команда")

        // Стоп слушание
        if (lower.matches(Regex(".*(стоп|хватит|отключись|прекрати слушать).*"))) {
            return AxeCommand.StopListening
        }

        // Помощь по командам
        if (lower.matches(Regex(".*(помощь|что умеешь|команды).*"))) {
            return AxeCommand.Help
        }

        if (lower.matches(Regex(".*(список будильник|какие будильник|покажи будильник).*"))) {
            return AxeCommand.ListAlarms
        }

        if (lower.matches(Regex(".*(список проект|какие проект|покажи проект).*"))) {
            return AxeCommand.ListProjects
        }

        if (lower.matches(Regex(".*(список клиент|список заказчик|покажи клиент|покажи заказчик).*"))) {
            return AxeCommand.ListCustomers
        }

        // This check runs before the customer rule, so a phrase such as "клиенты в csv" exports
        // instead of saving a customer.
        if (lower.matches(Regex(".*(экспорт|выгруз|csv|сохрани клиент.*файл|клиент.*csv).*"))) {
            return AxeCommand.ExportCustomers
        }

        if (lower.matches(Regex(".*(добавь в календар|в гугл календар|в google calendar|синхрон.*календар).*"))) {
            return AxeCommand.SyncCalendar
        }

        // Once a phrase counts as an alarm, a missing time returns Unknown rather than falling
        // through to the later rules.
        if (isAlarm(lower)) {
            val time = DateTimeRu.parseDateTime(withoutWake)
                ?: return AxeCommand.Unknown("Не понял время для будильника")
            val label = extractAlarmLabel(withoutWake)
            return AxeCommand.SetAlarm(time, label)
        }

        // A customer phrase without a recognisable phone number ends here with Unknown.
        if (isCustomer(lower)) {
            val phone = DateTimeRu.extractPhone(withoutWake)
                ?: return AxeCommand.Unknown("Не услышал номер телефона")
            val name = extractCustomerName(withoutWake)
            val note = extractAfterKeywords(withoutWake, listOf("", "", "", "")) ?: ""
            return AxeCommand.SaveCustomer(phone, name, note)
        }

        // Updates are tried before project creation, so a phrase that fits an update pattern never
        // creates a new project.
        parseProjectUpdate(withoutWake)?.let { return it }

        if (isProject(lower)) {
            // The address comes from DateTimeRu first and from the local regex only when that
            // yields null. The visit time may stay null.
            val address = DateTimeRu.extractAddress(withoutWake)
                ?: extractProjectAddressFallback(withoutWake)
                ?: return AxeCommand.Unknown("Не понял адрес проекта")
            val visitAt = DateTimeRu.parseDateTime(withoutWake)
            val note = buildProjectNote(withoutWake, visitAt)
            return AxeCommand.CreateProject(address, note, visitAt)
        }

        if (isNote(lower)) {
            val text = stripNotePrefix(withoutWake)
            if (text.isBlank()) return AxeCommand.Unknown("Что записать?")
            return AxeCommand.SaveNote(text, DateTimeRu.parseDateTime(withoutWake))
        }

        // This is the last resort: any remaining phrase with a phone number saves a customer using
        // the default name and note.
        val phoneOnly = DateTimeRu.extractPhone(withoutWake)
        if (phoneOnly != null) {
            return AxeCommand.SaveCustomer(phoneOnly)
        }

        return AxeCommand.Unknown(
            "Не понял команду. Скажите, например: заведи будильник завтра на 8 утра"
        )
    }

    /**
     * Any exception while reading preferences gives sensitivity 1, the same default the strip and
     * contains helpers use.
     */
    private fun defaultSensitivity(): Int =
        try {
            AxeApp.instance.preferences.current().wakeSensitivity
        } catch (_: Exception) {
            1
        }

    private fun isAlarm(text: String): Boolean {
        val keywords = listOf(
            "", "", "", "",
            "", "заведи на", "поставь будильник",
            "поставь на", ""
        )
        // Keywords get the same ё to е replacement as the input, so spellings agree on both sides.
        return keywords.any { text.contains(it.replace('ё', 'е')) } ||
            (text.contains("") && (text.contains("") || text.contains("") || text.contains("")))
    }

    private fun isCustomer(text: String): Boolean {
        val keywords = listOf(
            "номер заказчик", "номер клиент", "телефон заказчик", "телефон клиент",
            "запиши номер", "сохрани номер", "добавь номер",
            "", "заказчика в базу", "клиента в базу", "номер в базу"
        )
        return keywords.any { text.contains(it) }
    }

    private fun isProject(text: String): Boolean {
        val keywords = listOf(
            "новый проект", "создай проект", "создать проект", "проект с адрес",
            "запиши проект", "заведи проект", "добавь проект", "на замер",
            "по адресу", ""
        )
        // A phrase counts as a project only if it has a project keyword and one of the further
        // markers.
        return keywords.any { text.contains(it) } &&
            (text.contains("") || text.contains("") || text.contains(""))
    }

    private fun isNote(text: String): Boolean =
        listOf("", "", "", "", "")
            .any { text.contains(it) }

    /**
     * The label is everything from the first marker word to the end, trimmed and capitalised. For
     * example, "будильник на 7 с пометкой работа" gives "Работа", and no marker gives "".
     */
    private fun extractAlarmLabel(text: String): String {
        val regex = Regex(
            "(?:с пометкой|подпись|название|называется)\\s+(.+)$",
            RegexOption.IGNORE_CASE
        )
        return regex.find(text)?.groupValues?.getOrNull(1)?.trim()
            ?.replaceFirstChar { it.uppercase() } ?: ""
    }

    private fun extractCustomerName(text: String): String {
        val regex = Regex(
            "",
            RegexOption.IGNORE_CASE
        )
        val candidate = regex.find(text)?.groupValues?.getOrNull(1) ?: ""
        val ignored = setOf("", "", "", "", "")
        // A candidate from the ignored set turns into null and so into "", which means no name.
        return candidate.takeIf { it.lowercase() !in ignored }
            ?.replaceFirstChar { it.uppercase() }
            .orEmpty()
    }

    private fun parseProjectUpdate(text: String): AxeCommand.AddProjectInfo? {
        val patterns = listOf(
            Regex(
                "",
                RegexOption.IGNORE_CASE
            ),
            Regex(
                "",
                RegexOption.IGNORE_CASE
            )
        )
        // Only the first pattern that matches is considered
        val match = patterns.firstNotNullOfOrNull { it.find(text) } ?: return null
        // Group 1 holds the address and group 2 the info. If either is under 2 characters, null is
        // returned and parse goes on to the other rules.
        val address = match.groupValues[1].trim(*charArrayOf())
        val info = match.groupValues[2].trim(*charArrayOf())
        if (address.length >= 2 && info.length >= 2) {
            return AxeCommand.AddProjectInfo(address, info)
        }
        return null
    }

    /**
     * The key is looked up in a lowercased copy, but the tail is cut from the original text so its
     * case is kept. The first key with a non-blank tail wins, and null means none had one.
     */
    private fun extractAfterKeywords(text: String, keys: List<String>): String? {
        val lower = text.lowercase()
        for (k in keys) {
            val idx = lower.indexOf(k)
            if (idx >= 0) {
                val tail = text.substring(idx)
                    .replace(Regex("" + k + ""), "")
                    .trim()
                if (tail.isNotBlank()) return tail.trim(*charArrayOf())
            }
        }
        return null
    }

    private fun extractProjectAddressFallback(text: String): String? {
        val regex = Regex("", RegexOption.IGNORE_CASE)
        // A result shorter than 3 characters is dropped, which makes parse report that it did not
        // understand the address.
        return regex.find(text)?.groupValues?.getOrNull(1)
            ?.trim(*charArrayOf())
            ?.takeIf { it.length >= 3 }
    }

    /**
     * The note is built from explicit text after the keywords if present; otherwise from the date
     * words in the phrase; otherwise from the formatted visit time. Collected parts are joined
     * with ". ".
     */
    private fun buildProjectNote(text: String, visitAt: Long?): String {
        val explicit = extractAfterKeywords(
            text,
            listOf("", "", "", "")
        )
        val parts = mutableListOf<String>()
        if (!explicit.isNullOrBlank()) parts.add(explicit)
        if (visitAt != null && parts.none { it.contains("") || it.contains("") }) {
            val dateRef = Regex(
                "",
                RegexOption.IGNORE_CASE
            ).find(text)?.groupValues?.getOrNull(1)
            // The date fragment is added only when no explicit note was found, so the two never
            // repeat each other.
            if (!dateRef.isNullOrBlank() && explicit.isNullOrBlank()) {
                parts.add(dateRef)
            }
        }
        // The formatted visit time is used only when nothing else was collected.
        if (parts.isEmpty() && visitAt != null) {
            parts.add("" + DateTimeRu.formatDateTime(visitAt))
        }
        return parts.joinToString(". ").ifBlank { "" }
    }

    private fun stripNotePrefix(text: String): String =
        text.replace(
            Regex(""),
            ""
        ).replace(Regex(""), "").trim()
}
