/*
 * Immutable snapshot of voice UI state; the defaults describe a stopped session with empty texts.
 */
package ru.melrivan.assistant.ui

data class UiVoiceState(
    val running: Boolean = false,
    val status: String = "stopped",
    val transcript: String = "",
    val lastReply: String = "",
    val lastCrash: String = "",
    val lastSoftError: String = "",
    val sendingError: Boolean = false,
    val supportMessage: String = "",
)
