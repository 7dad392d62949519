/*
 * Holds one immutable snapshot of the settings, replaced as a whole by AxePreferences.update.
 */
package ru.melrivan.assistant.settings

/**
 * Defaults match read's fallbacks, but this constructor clamps nothing, so read's ranges hold only
 * for loaded values.
 */
data class AxeSettings(
    val ttsVoiceName: String = "",
    val ttsSpeechRate: Float = 0.88f,
    val ttsPitch: Float = 1f,
    val ttsVolume: Float = 0.45f,
    val preferOfflineStt: Boolean = true,
    val wakeSensitivity: Int = 1,
    val confirmWakeWithBeep: Boolean = true,
    val autoCalendar: Boolean = true,
    val calendarReminderMinutes: Int = 30,
    val useVoskWake: Boolean = true,
    val preferNaturalTts: Boolean = true,
    val alarmRingtoneUri: String = "",
    val alarmRingtoneTitle: String = "Системная мелодия будильника",
    val alarmVolume: Float = 0.85f,
    val alarmVibration: Boolean = true,
)
