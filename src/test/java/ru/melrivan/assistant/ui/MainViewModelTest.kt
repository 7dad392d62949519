/*
 * Calls MainViewModel directly for the alarms, notes and settings tabs. Results are checked in the
 * repository, in AlarmManager's shadow, in started and stopped services, in stored preferences and
 * in the text-to-speech shadow. Background work is awaited with waitUntil, which idles the main
 * looper. Calls whose results are asserted straight away are expected to apply synchronously.
 */
package ru.melrivan.assistant.ui

import android.app.AlarmManager
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowTextToSpeech
import ru.melrivan.assistant.AppRule
import ru.melrivan.assistant.alarm.AlarmRingingService
import ru.melrivan.assistant.settings.AxePreferences
import ru.melrivan.assistant.waitUntil

/** The alarms, notes and settings tabs' calls. */
@RunWith(AndroidJUnit4::class)
class MainViewModelTest {
    @get:Rule
    val rule = AppRule()

    private val app get() = rule.app
    /**
     * A getter, so each read returns the current list of scheduled alarms.
     */
    private val scheduled get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test
    fun testAlarmIsScheduledInTwentySecondsAndDeleted() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val vm = MainViewModel(app)
        val before = System.currentTimeMillis()
        // The test alarm is stored with a fixed label and scheduled about 20 s ahead; the 5 s
        // window covers the test's own run time.
        vm.scheduleTestAlarm()
        waitUntil { vm.message.value != null }
        assertEquals("Тестовый будильник сработает через 20 секунд. Заблокируйте экран.", vm.message.value)
        val alarm = runBlocking { app.repository.getEnabledAlarms() }.single()
        assertEquals("Проверка будильника", alarm.label)
        assertTrue(alarm.triggerAtMillis - before in 20_000L..25_000L)
        assertEquals(alarm.triggerAtMillis, scheduled.single().triggerAtTime)

        // Deleting must both cancel the AlarmManager entry and remove the row.
        vm.deleteAlarm(alarm.id)
        waitUntil { scheduled.isEmpty() && runBlocking { app.repository.alarms.first() }.isEmpty() }
    }

    @Test
    fun testAlarmWithoutExactAlarmsAsksForThePermission() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val vm = MainViewModel(app)
        // Without exact-alarm permission, the view model is expected to post a message asking for
        // it rather than schedule anything.
        vm.scheduleTestAlarm()
        waitUntil { vm.message.value != null }
        assertEquals("Сначала разрешите точные будильники в системных настройках.", vm.message.value)
    }

    @Test
    fun melodyIsChosenPreviewedAndStopped() {
        val vm = MainViewModel(app)
        // An empty title is replaced by a default label for the chosen melody.
        vm.setAlarmMelody("content://media/alarm/7", "")
        assertEquals("content://media/alarm/7" to "Выбранная мелодия", vm.settings.value.let { it.alarmRingtoneUri to it.alarmRingtoneTitle })
        // Preview starts AlarmRingingService with ACTION_PREVIEW, and stopping the preview stops
        // that service.
        vm.previewAlarm()
        val started = shadowOf(app).nextStartedService
        assertEquals(AlarmRingingService.ACTION_PREVIEW, started.action)
        vm.stopAlarmPreview()
        assertEquals(AlarmRingingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun noteIsDeleted() {
        val id = runBlocking { app.repository.addNote("Купить саморезы") }
        MainViewModel(app).deleteNote(id)
        waitUntil { runBlocking { app.repository.notes.first() }.isEmpty() }
    }

    @Test
    fun settingsAreSavedAndVoicesListedNaturalFirst() {
        // Two Russian voices of different quality and one US voice are added; only the Russian
        // ones may be listed.
        ShadowTextToSpeech.addVoice(Voice("ru-a-plain", Locale("ru", "RU"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("ru-b-natural", Locale("ru", "RU"), Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("en-natural", Locale.US, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val vm = MainViewModel(app)
        // The voice list is filled only after the engine reports a successful init, so the test
        // fires onInit itself.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil { vm.voices.value.isNotEmpty() }
        // With natural voices preferred, the very high quality voice comes first.
        assertEquals(listOf("ru-b-natural", "ru-a-plain"), vm.voices.value.map { it.name })

        vm.selectVoice("ru-a-plain")
        // The settings must be written at once, since a new AxePreferences reads them back right
        // after this call.
        vm.updateSettings { it.copy(ttsSpeechRate = 1.2f, alarmVibration = false, preferNaturalTts = false) }
        // Leaving natural voices clears the chosen voice.
        val stored = AxePreferences(app).current()
        assertEquals(Triple(1.2f, false, ""), Triple(stored.ttsSpeechRate, stored.alarmVibration, stored.ttsVoiceName))
        // With the preference off, the order changes and the plain voice comes first.
        assertEquals(listOf("ru-a-plain", "ru-b-natural"), vm.voices.value.map { it.name })

        // previewVoice speaks a fixed greeting on the last TextToSpeech instance created.
        vm.previewVoice()
        assertEquals("Привет, я Акс. Готов помочь с будильниками и проектами.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }
}
