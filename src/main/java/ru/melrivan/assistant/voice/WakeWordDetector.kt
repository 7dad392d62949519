/*
 * Finds and removes a spoken wake word in speech-recognizer text, using a fixed token set, phrase
 * hints and Levenshtein distance. Each public call first lowercases and cleans the text with
 * normalize and splits it with tokenize. containsWakeWord gives a yes or no at a chosen
 * sensitivity, stripWakeWord returns the command text that follows the wake word, and score gives
 * a confidence from 0 to 1. The object holds no mutable state, so the calls need no order.
 */
package ru.melrivan.assistant.voice

/**
 * Лёгкое распознавание wake word в тексте распознанной речи.
 *
 * Достаточно одного вхождения токена wake word на одной из позиций
 * или одной из фраз-подсказок.
 */
object WakeWordDetector {

    /**
     * Reference tokens, used for exact membership tests and as targets for the fuzzy comparisons.
     */
    private val exactTokens = setOf(
        "",
        "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "",
        "", "", "", "", "", "",
    )

    /**
     * Substrings checked before any tokenizing; a hit counts as a match at once.
     */
    private val phraseHints = listOf(
        "",
        "", "", "", "",
        ""
    )

    /**
     * Есть ли wake word: точное вхождение токена или мягкий фонетический матч на любом токене.
     * sensitivity 0=строго, 1=обычно, 2=мягко.
     */
    fun containsWakeWord(raw: String, sensitivity: Int = 1): Boolean {
        val n = normalize(raw)
        if (n.isBlank()) return false
        if (phraseHints.any { n.contains(it) }) return true
        val tokens = tokenize(n)
        val maxDist = when (sensitivity.coerceIn(0, 2)) { 0 -> 0; 1 -> 1; else -> 2 }

        for (token in tokens) {
            if (token in exactTokens) return true
            // Fuzzy matching applies only to tokens of 2 to 6 characters, compared against
            // references of 2 to 5 characters.
            if (token.length in 2..6) {
                for (ref in exactTokens) {
                    if (ref.length in 2..5) {
                        val dist = levenshtein(token, ref)
                        if (dist <= maxDist) {
                            if (sensitivity == 0 && token != ref) continue
                            // Похожий токен засчитывается, только если он начинается с гласной или «х»
                            if (sensitivity >= 1 && token.first() in "\u0430a\u043eo\u044de\u0445h") return true
                            if (sensitivity >= 2) return true
                        }
                    }
                }
            }
        }

        // Spaces are removed, so a wake word the recognizer split into pieces still matches a
        // prefix, provided some text follows it.
        val compact = n.replace(" ", "")
        if (listOf("", "", "", "").any { compact.startsWith(it) && compact.length > it.length }) return true
        // Short utterances of up to three tokens are joined and compared whole, with the same
        // distance limit.
        if (tokens.size <= 3) {
            val fused = tokens.joinToString("")
            if (listOf("", "", "").any { levenshtein(fused, it) <= maxDist }) return true
        }
        return false
    }

    /**
     * Убрать wake word из оригинальной строки (для отправки только команды).
     */
    fun stripWakeWord(raw: String, sensitivity: Int = 1): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return ""
        val lower = normalize(trimmed)
        for (hint in phraseHints) {
            val idx = lower.indexOf(hint)
            // The hint counts only if it starts within the first 17 normalized characters. With
            // idx 3 and a hint of length 5, the cut is 8 characters.
            if (idx in 0..16) {
                val cutLen = hint.length + idx
                return cutOriginalByNormalizedOffset(trimmed, lower, cutLen)
                    .trimStart(*charArrayOf())
            }
        }
        val tokens = tokenize(lower)
        if (tokens.isEmpty()) return trimmed
        val maxDist = when (sensitivity.coerceIn(0, 2)) { 0 -> 0; 1 -> 1; else -> 2 }
        var wakeTokenIndex = -1
        for (i in tokens.indices) {
            // Only the first four tokens, indices 0 to 3, can be the wake token.
            if (i > 3) break
            val tok = tokens[i]
            val isWake = tok in exactTokens ||
                exactTokens.any { ref -> ref.length in 2..5 && tok.length in 2..6 && levenshtein(tok, ref) <= maxDist }
            if (isWake) { wakeTokenIndex = i; break }
        }
        if (wakeTokenIndex < 0) {
            val startsWith = listOf("", "", "", "")
            for (w in startsWith) {
                if (lower.startsWith(w)) {
                    return cutOriginalByNormalizedOffset(trimmed, lower, w.length)
                        .trimStart(*charArrayOf())
                }
            }
            return trimmed
        }
        val afterWakeTokenCount = tokens.size - wakeTokenIndex - 1
        // When the wake token is the last token, there is no command, so the result is empty.
        if (afterWakeTokenCount <= 0) return ""
        val wake = tokens[wakeTokenIndex]
        val regex = Regex("" + wake + "")
        // This applies the same letter folding as normalize but skips its regex replacements, so
        // match positions stay aligned with trimmed.
        val match = regex.find(trimmed.lowercase().replace('\u0451', '\u0435'))
        return if (match != null) {
            // If the first capture group matched anything, one leading character of the match is
            // kept.
            val start = match.range.first + if (match.groupValues[1].isNotEmpty()) 1 else 0
            trimmed.removeRange(start, match.range.last + 1).trimStart(*charArrayOf()).trim()
        } else {
            // Falls back to the normalized tokens, so the original case and punctuation are lost.
            tokens.drop(wakeTokenIndex + 1).joinToString(" ")
        }
    }

    /**
     * Unlike containsWakeWord, this applies no length filter and no sensitivity. It scores only
     * the first four tokens, and a distance of 1 from any reference gives 0.75.
     */
    fun score(raw: String): Float {
        val n = normalize(raw)
        if (n.isBlank()) return 0f
        if (phraseHints.any { n.contains(it) }) return 1f
        val tokens = tokenize(n)
        var best = 0f
        for (tok in tokens.take(4)) {
            if (tok in exactTokens) best = maxOf(best, 1f)
            for (ref in exactTokens) {
                val dist = levenshtein(tok, ref)
                best = maxOf(best, when (dist) { 0 -> 1f; 1 -> 0.75f; 2 -> 0.45f; else -> 0f })
            }
        }
        return best
    }

    /**
     * Folds ё into е and the curly apostrophe into a straight one, then turns three regex patterns
     * into spaces. This can change the length, which cutOriginalByNormalizedOffset compensates
     * for.
     */
    private fun normalize(text: String): String {
        return text.lowercase()
            .replace('\u0451', '\u0435').replace('’', '\'')
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()
    }

    private fun tokenize(normalized: String): List<String> {
        return normalized.split(*charArrayOf())
            .map { it.trim(*charArrayOf()) }
            .filter { it.isNotBlank() }
    }

    private fun cutOriginalByNormalizedOffset(original: String, normalized: String, normOffset: Int): String {
        if (original.length == normalized.length) return original.drop(minOf(normOffset, original.length))
        // Maps an offset in the normalized text to the original proportionally. With an original
        // of 10 characters, normalized text of 8 and offset 4, the ratio is 1.25 and the cut is 5.
        val ratio = original.length.toFloat() / maxOf(normalized.length, 1)
        val cut = (normOffset * ratio).toInt().coerceIn(0, original.length)
        return original.drop(cut)
    }

    /**
     * Two-row dynamic-programming edit distance, with rows swapped after each character of a. For
     * example, "abc" against "abd" gives 1.
     */
    private fun levenshtein(a: String, b: String): Int {
        if (a == b) return 0
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length
        var prev = IntArray(b.length + 1) { it }
        var curr = IntArray(b.length + 1)
        for (i in a.indices) {
            curr[0] = i + 1
            for (j in b.indices) {
                val cost = if (a[i] == b[j]) 0 else 1
                curr[j + 1] = minOf(curr[j] + 1, minOf(prev[j + 1] + 1, prev[j] + cost))
            }
            val tmp = prev; prev = curr; curr = tmp
        }
        return prev[b.length]
    }
}
