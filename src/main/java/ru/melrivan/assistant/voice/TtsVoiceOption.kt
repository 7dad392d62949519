package ru.melrivan.assistant.voice

/** One Russian voice of the speech engine: its name for selectVoice and a label to show. */
data class TtsVoiceOption(
    val name: String,
    val label: String,
)
