/*
 * Keeps the assistant's settings in a private SharedPreferences file and mirrors them in a
 * StateFlow. The state is loaded once at construction, update transforms the current value, writes
 * every field back and then publishes the result, and refresh reloads from storage. get hands out
 * one shared instance.
 */
package ru.melrivan.assistant.settings

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AxePreferences(context: Context) {
    /**
     * Using the application context keeps the shared instance from holding the activity or service
     * that first called get.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Declared after prefs because read() uses it, and property initialisers run top to bottom.
     */
    private val _settings = MutableStateFlow(read())
    val settings: StateFlow<AxeSettings> = _settings.asStateFlow()

    fun current(): AxeSettings = _settings.value

    /**
     * Picks up values written to the file outside update, with read's clamping applied.
     */
    fun refresh() {
        _settings.value = read()
    }

    /**
     * The result is stored and published as returned, without read's clamps, so an alarmVolume of
     * 0.0 stays 0.0 in the flow until a refresh loads it as 0.1.
     */
    fun update(transform: (AxeSettings) -> AxeSettings) {
        val updated = transform(_settings.value)
        // apply() changes the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new values.
        prefs.edit()
            .putString(KEY_VOICE, updated.ttsVoiceName)
            .putFloat(KEY_RATE, updated.ttsSpeechRate)
            .putFloat(KEY_PITCH, updated.ttsPitch)
            .putFloat(KEY_VOLUME, updated.ttsVolume)
            .putBoolean(KEY_OFFLINE_STT, updated.preferOfflineStt)
            .putInt(KEY_WAKE_SENS, updated.wakeSensitivity)
            .putBoolean(KEY_WAKE_BEEP, updated.confirmWakeWithBeep)
            .putBoolean(KEY_AUTO_CAL, updated.autoCalendar)
            .putInt(KEY_CAL_REMINDER, updated.calendarReminderMinutes)
            .putBoolean(KEY_VOSK, updated.useVoskWake)
            .putBoolean(KEY_NATURAL, updated.preferNaturalTts)
            .putString(KEY_ALARM_RINGTONE_URI, updated.alarmRingtoneUri)
            .putString(KEY_ALARM_RINGTONE_TITLE, updated.alarmRingtoneTitle)
            .putFloat(KEY_ALARM_VOLUME, updated.alarmVolume)
            .putBoolean(KEY_ALARM_VIBRATION, updated.alarmVibration)
            .apply()
        _settings.value = updated
    }

    /**
     * Missing keys fall back to the AxeSettings defaults; only ttsVolume (0.05..1),
     * wakeSensitivity (0..2) and alarmVolume (0.1..1) are clamped, so a stored sensitivity of 5
     * loads as 2.
     */
    private fun read(): AxeSettings = AxeSettings(
        ttsVoiceName = prefs.getString(KEY_VOICE, "") ?: "",
        ttsSpeechRate = prefs.getFloat(KEY_RATE, 0.88f),
        ttsPitch = prefs.getFloat(KEY_PITCH, 1f),
        ttsVolume = prefs.getFloat(KEY_VOLUME, 0.45f).coerceIn(0.05f, 1f),
        preferOfflineStt = prefs.getBoolean(KEY_OFFLINE_STT, true),
        wakeSensitivity = prefs.getInt(KEY_WAKE_SENS, 1).coerceIn(0, 2),
        confirmWakeWithBeep = prefs.getBoolean(KEY_WAKE_BEEP, true),
        autoCalendar = prefs.getBoolean(KEY_AUTO_CAL, true),
        calendarReminderMinutes = prefs.getInt(KEY_CAL_REMINDER, 30),
        useVoskWake = prefs.getBoolean(KEY_VOSK, true),
        preferNaturalTts = prefs.getBoolean(KEY_NATURAL, true),
        alarmRingtoneUri = prefs.getString(KEY_ALARM_RINGTONE_URI, "") ?: "",
        alarmRingtoneTitle = prefs.getString(KEY_ALARM_RINGTONE_TITLE, "Системная мелодия будильника") ?: "",
        alarmVolume = prefs.getFloat(KEY_ALARM_VOLUME, 0.85f).coerceIn(0.1f, 1f),
        alarmVibration = prefs.getBoolean(KEY_ALARM_VIBRATION, true),
    )

    companion object {
        private const val PREFS = "axe_settings"
        private const val KEY_VOICE = "tts_voice"
        private const val KEY_RATE = "tts_rate"
        private const val KEY_PITCH = "tts_pitch"
        private const val KEY_VOLUME = "tts_volume"
        private const val KEY_VOSK = "use_vosk_wake"
        private const val KEY_NATURAL = "prefer_natural_tts"
        private const val KEY_OFFLINE_STT = "offline_stt"
        private const val KEY_WAKE_SENS = "wake_sens"
        private const val KEY_WAKE_BEEP = "wake_beep"
        private const val KEY_AUTO_CAL = "auto_cal"
        private const val KEY_CAL_REMINDER = "cal_reminder"
        private const val KEY_ALARM_RINGTONE_URI = "alarm_ringtone_uri"
        private const val KEY_ALARM_RINGTONE_TITLE = "alarm_ringtone_title"
        private const val KEY_ALARM_VOLUME = "alarm_volume"
        private const val KEY_ALARM_VIBRATION = "alarm_vibration"
        @Volatile private var instance: AxePreferences? = null

        // The unlocked check of the volatile field serves the common case, and the second check
        // under the lock stops two threads from both building an instance; later callers' contexts
        // are ignored.
        fun get(context: Context): AxePreferences = instance ?: synchronized(this) {
            instance ?: AxePreferences(context).also { instance = it }
        }
    }
}
