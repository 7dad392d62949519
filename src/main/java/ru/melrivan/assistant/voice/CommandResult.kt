package ru.melrivan.assistant.voice

/**
 * What a command gives back: the reply to show and speak, whether it was handled, and whether the
 * caller should share the customers as CSV.
 */
data class CommandResult(
    val spokenReply: String,
    val handled: Boolean = true,
    val shareCsv: Boolean = false,
)
