/*
 * Formats epoch milliseconds as Russian date and time strings, and turns free Russian text, typed
 * or spoken, into a timestamp, a normalized phone number or an address fragment. parseDateTime
 * tries a relative "через ..." offset first and returns at once if one is found. Otherwise it
 * fills one Calendar from several date and time searches in a fixed order, and each later time
 * search runs only while no time has been found. The only shared state is the read-only lookup
 * maps, and each formatter builds a fresh SimpleDateFormat per call. Phone extraction tries looser
 * and looser digit searches, ending with spoken digit words, and every hit goes through
 * normalizePhone.
 */
package ru.melrivan.assistant.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

object DateTimeRu {
    private val locale = Locale("ru", "RU")
    /**
     * Keys are word stems matched with startsWith through firstOrNull over the map in insertion
     * order, so "март" must stay ahead of "ма": "марта" hits "март" and gives 2, while "мая"
     * reaches "ма" and gives 4.
     */
    private val monthMap = mapOf(
        "январ" to 0,
        "феврал" to 1,
        "март" to 2,
        "апрел" to 3,
        "ма" to 4,
        "июн" to 5,
        "июл" to 6,
        "август" to 7,
        "сентябр" to 8,
        "октябр" to 9,
        "ноябр" to 10,
        "декабр" to 11,
    )

    /**
     * parseNumberWords adds these values up, so compound numbers come from two entries, as in
     * "двадцать три" giving 20 + 3 = 23. Tens stop at 50, so the largest two-word value is 59.
     */
    private val numberWords = mapOf(
        "ноль" to 0,
        "нуль" to 0,
        "один" to 1,
        "одна" to 1,
        "два" to 2,
        "две" to 2,
        "три" to 3,
        "четыре" to 4,
        "пять" to 5,
        "шесть" to 6,
        "семь" to 7,
        "восемь" to 8,
        "девять" to 9,
        "десять" to 10,
        "одиннадцать" to 11,
        "двенадцать" to 12,
        "тринадцать" to 13,
        "четырнадцать" to 14,
        "пятнадцать" to 15,
        "шестнадцать" to 16,
        "семнадцать" to 17,
        "восемнадцать" to 18,
        "девятнадцать" to 19,
        "двадцать" to 20,
        "тридцать" to 30,
        "сорок" to 40,
        "пятьдесят" to 50,
    )

    /**
     * Uses the JVM default time zone, as do the other formatters and the Calendar code below.
     */
    fun formatDateTime(millis: Long): String {
        val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm", locale)
        return formatter.format(Date(millis))
    }

    fun formatTime(millis: Long): String {
        val formatter = SimpleDateFormat("HH:mm", locale)
        return formatter.format(Date(millis))
    }

    fun formatDate(millis: Long): String {
        val formatter = SimpleDateFormat("dd.MM.yyyy", locale)
        return formatter.format(Date(millis))
    }

    /**
     * Hour 9, minute 5 on day 3 gives "3 <month> в 9 05". A zero minute gives "9 часов" instead.
     * Any exception falls back to the numeric formatDateTime output.
     */
    fun formatSpoken(millis: Long): String {
        return try {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = millis
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale)
                ?: SimpleDateFormat("MMMM", locale).format(calendar.time)
            val hourPart = if (minute == 0) {
                "$hour часов"
            } else {
                "$hour ${minute.toString().padStart(2, '0')}"
            }
            "$day $month в $hourPart"
        } catch (e: Exception) {
            formatDateTime(millis)
        }
    }

    /**
     * Returns epoch millis, or null when neither a date nor a time is recognised. Seconds and
     * milliseconds are zeroed so that results land on whole minutes.
     */
    fun parseDateTime(text: String, nowMillis: Long = System.currentTimeMillis()): Long? {
        val lowerRaw = text.lowercase(locale)
        val lower = lowerRaw.replace('ё', 'е').replace(',', ' ').replace(Regex("\\s+"), " ").trim()
        // A relative offset wins outright, so any date words that follow it, as in "через час
        // завтра", are ignored.
        parseRelativeTime(lower, nowMillis)?.let { return it }
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = nowMillis
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        var hasDate = false
        var hasTime = false

        // "послезавтра" is checked first because it also contains "завтра" and would otherwise add
        // only one day.
        if (lower.contains("послезавтра")) {
            calendar.add(Calendar.DAY_OF_YEAR, 2)
            hasDate = true
        } else if (lower.contains("завтра")) {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            hasDate = true
        } else if (lower.contains("сегодня")) {
            hasDate = true
        }

        // A dotted pair is a date only when its second number is a month and it does not follow
        // "в", so "в 7.30" and "на 7.30" stay times. The date's text is kept out of the time
        // search below, so "на 10.03" and "на 15 марта" fall back to 09:00.
        var timeText = lower
        val dateMatcher = Pattern.compile("(?<!(?:^|\\s)в\\s?)(?<!\\d)(\\d{1,2})[./](0?[1-9]|1[0-2])(?!\\d)(?:[./](\\d{2,4}))?").matcher(lower)
        if (dateMatcher.find()) {
            val day = dateMatcher.group(1)?.toIntOrNull() ?: return null
            val month = (dateMatcher.group(2)?.toIntOrNull() ?: return null) - 1
            // A two-digit year is read as 20xx, so "10.03.24" gives day 10, month index 2 and year
            // 2024. Without a year, the current year stays.
            val year = dateMatcher.group(3)?.let { if (it.length == 2) 2000 + it.toInt() else it.toInt() } ?: calendar.get(Calendar.YEAR)
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            hasDate = true
            timeText = timeText.replace(dateMatcher.group(), " ")
        }

        // A month-name date runs after the dotted one, so when both appear its day and month
        // overwrite the dotted values. A four-digit year with an optional "г." is taken only when
        // it directly follows the month.
        val monthNameMatcher = Pattern.compile("(\\d{1,2})\\s+(январ\\w*|феврал\\w*|март\\w*|апрел\\w*|ма[йя]\\w*|июн\\w*|июл\\w*|август\\w*|сентябр\\w*|октябр\\w*|ноябр\\w*|декабр\\w*)(?:\\s+(\\d{4})(?:\\s*г\\.?)?)?").matcher(lower)
        if (monthNameMatcher.find()) {
            val day = monthNameMatcher.group(1)?.toIntOrNull()
            val monthName = monthNameMatcher.group(2)
            val month = monthName?.let { name ->
                monthMap.entries.firstOrNull { name.startsWith(it.key) }?.value
            }
            if (day != null && month != null) {
                calendar.set(Calendar.DAY_OF_MONTH, day)
                calendar.set(Calendar.MONTH, month)
                monthNameMatcher.group(3)?.toIntOrNull()?.let { calendar.set(Calendar.YEAR, it) }
                hasDate = true
                timeText = timeText.replace(monthNameMatcher.group(), " ")
            }
        }

        // The pattern searches timeText, from which the date has been cut. applyDayPart still
        // reads the whole text, so "в 7.30 вечера" gives 19:30.
        val colonTimeMatcher = Pattern.compile("(?:в|на)\\s*(\\d{1,2})[:.](\\d{2})").matcher(timeText)
        if (colonTimeMatcher.find()) {
            val hour = colonTimeMatcher.group(1)?.toIntOrNull()
            val minute = colonTimeMatcher.group(2)?.toIntOrNull()
            if (hour != null && minute != null) {
                calendar.set(Calendar.HOUR_OF_DAY, applyDayPart(lower, hour))
                calendar.set(Calendar.MINUTE, minute)
                hasTime = true
            }
        } else {
            // Runs only when no hour:minute pair was found. "в 7 вечера" yields hour 7, which
            // applyDayPart turns into 19, and the minutes are set to 0.
            val hourMatcher = Pattern.compile("(?:в|на)\\s*(\\d{1,2})(?:\\s*(?:час(?:а|ов)?|утра|вечера|дня|ночи))?").matcher(timeText)
            if (hourMatcher.find()) {
                val hour = hourMatcher.group(1)?.toIntOrNull()
                if (hour != null) {
                    calendar.set(Calendar.HOUR_OF_DAY, applyDayPart(lower, hour))
                    calendar.set(Calendar.MINUTE, 0)
                    hasTime = true
                }
            }
        }

        // Spoken forms such as "половина восьмого" or "без пять восемь" are tried only when the
        // digit patterns found no time.
        if (!hasTime) {
            parseColloquialTime(lower)?.let { (hour, minute) ->
                calendar.set(Calendar.HOUR_OF_DAY, applyDayPart(lower, hour))
                calendar.set(Calendar.MINUTE, minute)
                hasTime = true
            }
        }

        // Whole-word times such as "в семь тридцать" come next and use the same day-part
        // adjustment.
        if (!hasTime) {
            parseWordClock(lower)?.let { (hour, minute) ->
                calendar.set(Calendar.HOUR_OF_DAY, applyDayPart(lower, hour))
                calendar.set(Calendar.MINUTE, minute)
                hasTime = true
            }
        }

        if (!hasTime) {
            // This last time search needs no "в" or "на", so "7 утра" alone still sets 07:00.
            val dayPartMatcher = Pattern.compile("(\\d{1,2})\\s*(утра|вечера|дня|ночи)").matcher(lower)
            if (dayPartMatcher.find()) {
                val hour = dayPartMatcher.group(1)?.toIntOrNull()
                if (hour != null) {
                    calendar.set(Calendar.HOUR_OF_DAY, applyDayPart(lower, hour))
                    calendar.set(Calendar.MINUTE, 0)
                    hasTime = true
                }
            }
        }

        if (!hasDate && !hasTime) {
            return null
        }

        // A date with no time defaults to 09:00.
        if (!hasTime) {
            calendar.set(Calendar.HOUR_OF_DAY, 9)
            calendar.set(Calendar.MINUTE, 0)
        }

        // With only a time, a moment not later than now moves to the next day. At 20:00, "в 8
        // утра" gives 08:00 today, which is in the past, so the result is 08:00 tomorrow. An
        // explicit date is kept even if it has passed.
        if (!hasDate) {
            if (calendar.timeInMillis <= nowMillis) {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
        }
        return calendar.timeInMillis
    }

    private fun parseRelativeTime(text: String, nowMillis: Long): Long? {
        // "полчаса" carries no number, so the general pattern below cannot match it. A unit with
        // no amount, as in "через час", counts one.
        if (Regex("через\\s+полчаса").containsMatchIn(text)) {
            return nowMillis + 30 * 60_000L
        }
        // The amount is digits or one or two letter words. If the amount is left out, the unit
        // counts as one.
        val pattern = Regex("через\\s+(?:(\\d+|[а-я]+(?:\\s+[а-я]+)?)\\s*)?(минут(?:у|ы)?|час(?:а|ов)?|секунд(?:у|ы)?)")
        val match = pattern.find(text) ?: return null
        val amountToken = match.groupValues[1]
        val unit = match.groupValues[2]
        // "через двадцать пять минут" gives 20 + 5 = 25, which adds 1_500_000 ms. An amount that
        // is not a number returns null, and parseDateTime then goes on to absolute parsing.
        val amount = if (amountToken.isEmpty()) 1 else amountToken.toIntOrNull() ?: parseNumberWords(amountToken) ?: return null
        val millis = when {
            unit.startsWith("секунд") -> amount * 1_000L
            unit.startsWith("минут") -> amount * 60_000L
            unit == "полчаса" -> 30 * 60_000L
            else -> amount * 60 * 60_000L
        }
        return nowMillis + millis
    }

    /**
     * Returns an (hour, minute) pair. The named hour is the next one, so one is taken away modulo
     * 24: "половина восьмого" gives 7:30, "четверть восьмого" gives 7:15, and "без 5 8" gives
     * 7:55. If the "без" words are not found in numberWords, the whole call returns null.
     */
    private fun parseColloquialTime(text: String): Pair<Int, Int>? {
        val halfMatcher = Regex("(?:в\\s+)?половин(?:е|а)\\s+([а-я]+(?:\\s+[а-я]+)?)").find(text)
        if (halfMatcher != null) {
            val nextHour = parseOrdinalHour(halfMatcher.groupValues[1])
            // (0 + 23) % 24 turns "двадцать четвертого", which maps to 0, into 23, so the result
            // never goes below zero.
            if (nextHour != null) return ((nextHour + 23) % 24) to 30
        }

        val quarterMatcher = Regex("(?:в\\s+)?четверть\\s+([а-я]+(?:\\s+[а-я]+)?)").find(text)
        if (quarterMatcher != null) {
            val nextHour = parseOrdinalHour(quarterMatcher.groupValues[1])
            if (nextHour != null) return ((nextHour + 23) % 24) to 15
        }

        val withoutMatcher = Regex("без\\s+(\\d+|[а-я]+(?:\\s+[а-я]+)?)\\s+(\\d+|[а-я]+(?:\\s+[а-я]+)?)").find(text)
        if (withoutMatcher != null) {
            val minutes = withoutMatcher.groupValues[1].toIntOrNull() ?: parseNumberWords(withoutMatcher.groupValues[1]) ?: return null
            val nextHour = withoutMatcher.groupValues[2].toIntOrNull() ?: parseNumberWords(withoutMatcher.groupValues[2]) ?: return null
            if (minutes !in 1..59 || nextHour !in 0..23) return null
            return ((nextHour + 23) % 24) to (60 - minutes)
        }

        return null
    }

    private fun parseWordClock(text: String): Pair<Int, Int>? {
        // Only the text after the first standalone "в" or "на" is read. Up to four leading number
        // words are taken from it, and tokens stop at the first word that is not a number.
        val afterPreposition = Regex("(?:^|\\s)(?:в|на)\\s+(.+)").find(text)?.groupValues?.getOrNull(1) ?: return null
        val tokens = afterPreposition.split(Regex("\\s+")).takeWhile { numberWords.containsKey(it) }.take(4)
        if (tokens.isEmpty()) return null
        // The hour tries one word before two, and the minutes try two words before one. "в семь
        // тридцать пять" gives 7:35, and "в двадцать" with no minute words gives 20:00.
        for (hourTokenCount in 1..minOf(2, tokens.size)) {
            val hour = parseNumberWords(tokens.take(hourTokenCount).joinToString(" ")) ?: continue
            if (hour !in 0..23) continue
            val minuteTokens = tokens.drop(hourTokenCount)
            if (minuteTokens.isEmpty()) return hour to 0
            for (minuteTokenCount in minOf(2, minuteTokens.size) downTo 1) {
                val minute = parseNumberWords(minuteTokens.take(minuteTokenCount).joinToString(" ")) ?: continue
                if (minute in 0..59) return hour to minute
            }
        }
        return null
    }

    /**
     * The map is rebuilt on every call. Lookup tries an exact ordinal, then cardinal words, then
     * the first word alone as an ordinal.
     */
    private fun parseOrdinalHour(value: String): Int? {
        val normalized = value.trim()
        val ordinalMap = mapOf(
            "первого" to 1,
            "второго" to 2,
            "третьего" to 3,
            "четвертого" to 4,
            "пятого" to 5,
            "шестого" to 6,
            "седьмого" to 7,
            "восьмого" to 8,
            "девятого" to 9,
            "десятого" to 10,
            "одиннадцатого" to 11,
            "двенадцатого" to 12,
            "тринадцатого" to 13,
            "четырнадцатого" to 14,
            "пятнадцатого" to 15,
            "шестнадцатого" to 16,
            "семнадцатого" to 17,
            "восемнадцатого" to 18,
            "девятнадцатого" to 19,
            "двадцатого" to 20,
            "двадцать первого" to 21,
            "двадцать второго" to 22,
            "двадцать третьего" to 23,
            "двадцать четвертого" to 0,
        )
        // A second word that is no part of the hour, as in "восьмого вечера", is dropped.
        return ordinalMap[normalized] ?: parseNumberWords(normalized) ?: ordinalMap[normalized.substringBefore(' ')]
    }

    /**
     * Returns null for blank input or any unknown word. Word order is not checked, so values are
     * simply added up.
     */
    private fun parseNumberWords(value: String): Int? {
        val tokens = value.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (tokens.isEmpty() || tokens.any { !numberWords.containsKey(it) }) return null
        return tokens.sumOf { numberWords.getValue(it) }
    }

    private fun applyDayPart(text: String, hour: Int): Int {
        var result = hour
        // The first matching branch wins, so "вечера" takes precedence over "дня". "дня" counts
        // only as a word of its own, not inside "сегодня". 12 with "ночи" or "утра" becomes 0.
        when {
            text.contains("вечера") || text.contains("вечером") -> if (result in 1..11) result += 12
            Regex("(?:^|[^а-я])дня").containsMatchIn(text) && result in 1..11 -> result += 12
            text.contains("ночи") -> if (result == 12) result = 0
            text.contains("утра") -> if (result == 12) result = 0
            text.contains("часов дня") && result in 1..11 -> result += 12
        }
        // Out-of-range hours are clamped, so "в 30" ends up as 23.
        return result.coerceIn(0, 23)
    }

    /**
     * Tries four searches in turn: a formatted number with an optional +7/8/7 prefix and 3-3-2-2
     * groups, then ten digits with spaces removed, then the last 11 digits anywhere in the text,
     * then digits spoken as words. "+7 (912) 345-67-89" gives "+79123456789".
     */
    fun extractPhone(text: String): String? {
        val matcher = Pattern.compile("(?:\\+7|8|7)?[\\s-]?\\(?\\d{3}\\)?[\\s-]?\\d{3}[\\s-]?\\d{2}[\\s-]?\\d{2}").matcher(text)
        if (matcher.find()) {
            val raw = matcher.group().replace(Regex("[^0-9+]"), "")
            return normalizePhone(raw)
        }
        val compact = Pattern.compile("(?:\\+7|8|7)?\\d{10}").matcher(text.replace(" ", ""))
        if (compact.find()) {
            return normalizePhone(compact.group())
        }
        val allDigits = text.filter { it.isDigit() }
        if (allDigits.length >= 10) {
            // takeLast(11) on exactly ten digits returns all ten, so a leading 7 is added to make
            // eleven.
            var lastDigits = allDigits.takeLast(11)
            if (lastDigits.length == 10) {
                lastDigits = "7$lastDigits"
            }
            return normalizePhone(lastDigits)
        }
        // Номер, продиктованный словами по одной цифре.
        val digitsFromWords = spokenPhoneDigits(text)
        if (digitsFromWords.length in 10..11) {
            return normalizePhone(digitsFromWords)
        }
        return null
    }

    /**
     * Digit tokens are kept whole and each number word gives one digit, so mixed input such as
     * "восемь 912 ..." joins correctly. Empty tokens from the split pass the all-digits test and
     * add nothing.
     */
    private fun spokenPhoneDigits(text: String): String {
        val digitWords = mapOf(
            "ноль" to "0", "нуль" to "0", "один" to "1", "одна" to "1",
            "два" to "2", "две" to "2", "три" to "3", "четыре" to "4",
            "пять" to "5", "шесть" to "6", "семь" to "7", "восемь" to "8", "девять" to "9",
        )
        val tokens = text.lowercase(locale).replace('ё', 'е')
            .split(Regex("[^а-я0-9]+"))
        val digits = tokens.mapNotNull { token ->
            when {
                token.all { it.isDigit() } -> token
                else -> digitWords[token]
            }
        }
        return digits.joinToString("")
    }

    fun normalizePhone(raw: String): String {
        // Приводим номер к 11 цифрам формата 7XXXXXXXXXX: ведущую «8» меняем на «7»,
        // к 10 цифрам дописываем «7» в начало; иначе возвращаем исходную строку.
        var digits = raw.filter { it.isDigit() }
        if (digits.length == 11 && digits.startsWith("8")) {
            digits = "7" + digits.drop(1)
        }
        if (digits.length == 10) {
            digits = "7$digits"
        }
        // A valid number comes back with a leading "+", as in "8 912 345 67 89" giving
        // "+79123456789".
        return if (digits.length == 11) "+$digits" else raw.trim()
    }

    /**
     * Returns the first pattern result that is at least three characters long after trimming. The
     * first pattern takes the lazy text after an "адрес" word up to a stop word such as "завтра"
     * or "на <digit>", or to the end. The second pattern takes the first run of letters, dots,
     * spaces and hyphens that ends in a house number, so preceding words can be included, as in
     * "встреча ленина 5".
     */
    fun extractAddress(text: String): String? {
        val patterns = listOf(
            Pattern.compile("(?:адрес(?:у|ом)?|по адресу|на адрес)\\s+(.+?)(?=\\s+(?:и\\s+)?(?:поставь|пометк|заметк|нужно|завтра|сегодня|послезавтра|на\\s+\\d)|$)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE),
            Pattern.compile("(?:улиц[аеуы]\\s+|ул\\.?\\s+|пр(?:оспект)?\\.?\\s+|пер(?:еулок)?\\.?\\s+)?[а-яa-z.\\s-]+\\d+[а-яa-z]?", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE),
        )
        patterns.forEach { pattern ->
            val m = pattern.matcher(text)
            if (m.find()) {
                // Group 1 exists only in the first pattern. The second pattern falls back to the
                // whole match.
                val group = if (m.groupCount() >= 1 && m.group(1) != null) m.group(1) else m.group()
                val trimmed = group?.trim(' ', '.', ',', ':', ';')?.trim()
                if (!trimmed.isNullOrBlank() && trimmed.length >= 3) {
                    return trimmed
                }
            }
        }
        return null
    }
}
