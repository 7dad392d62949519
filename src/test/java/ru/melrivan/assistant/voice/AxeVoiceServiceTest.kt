package ru.melrivan.assistant.voice

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSpeechRecognizer
import ru.melrivan.assistant.AppRule
import ru.melrivan.assistant.R
import ru.melrivan.assistant.alarm.AlarmRingingService
import ru.melrivan.assistant.ui.MainViewModel
import ru.melrivan.assistant.waitUntil

@RunWith(AndroidJUnit4::class)
class AxeVoiceServiceTest {
    @get:Rule
    val rule = AppRule()

    private val app get() = rule.app
    private lateinit var service: ServiceController<AxeVoiceService>

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @org.junit.After
    fun tearDown() {
        if (::service.isInitialized) service.destroy()
    }

    private fun broadcasts(action: String) =
        shadowOf(app).broadcastIntents.filter { it.action == action }.map { it.getStringExtra(AxeVoiceService.EXTRA_TEXT) ?: it.getStringExtra(AxeVoiceService.EXTRA_STATUS) }

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    @Test
    fun startVoiceRunsTheServiceInTheForegroundAndStopVoiceStopsIt() {
        val vm = MainViewModel(app)
        vm.startVoice()
        val started = shadowOf(app).nextStartedService
        assertEquals(AxeVoiceService::class.java.name, started.component?.className)
        service = Robolectric.buildService(AxeVoiceService::class.java, started).create().startCommand(0, 1)
        assertTrue(AxeVoiceService.isRunning)
        val shadow = shadowOf(service.get())
        assertEquals(AxeVoiceService.NOTIFICATION_ID, shadow.lastForegroundNotificationId)
        assertEquals(R.drawable.ic_notification, shadow.lastForegroundNotification.smallIcon.resId)
        assertEquals("listening", broadcasts(AxeVoiceService.ACTION_STATUS).last())
        vm.stopVoice()
        val stopped = listOf(shadowOf(app).nextStoppedService, shadowOf(app).nextStoppedService).map { it.component?.className }
        assertEquals(listOf(AxeVoiceService::class.java.name, AlarmRingingService::class.java.name), stopped)
        service.destroy()
        assertFalse(AxeVoiceService.isRunning)
    }

    @Test
    fun recognizedCommandIsRunAndItsReplyBroadcast() {
        service = Robolectric.buildService(AxeVoiceService::class.java, Intent().setAction(AxeVoiceService.ACTION_START)).create()
        recognizer().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("помощь"))
        })
        waitUntil { broadcasts(AxeVoiceService.ACTION_REPLY).isNotEmpty() }
        assertTrue(broadcasts(AxeVoiceService.ACTION_REPLY).single()!!.startsWith("Я Акс."))
        assertEquals(listOf("помощь"), runBlocking { app.repository.commandLog.first() }.map { it.raw })
        // The reply is not spoken here (the engine never gets ready), so listening resumes after
        // speakAndWait gives up.
        val before = recognizer().lastRecognizerIntent
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertNotSame(before, recognizer().lastRecognizerIntent)
    }

    @Test
    fun voskModeStartedByIntentLoadsOneEngine() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        listOf("am/final.mdl", "conf/model.conf").forEach { File(VoskModelManager.modelDir(app), it).apply { parentFile!!.mkdirs() }.writeText("x") }
        service = Robolectric.buildService(AxeVoiceService::class.java, Intent().setAction(AxeVoiceService.ACTION_START)).create().startCommand(0, 1)
        waitUntil { broadcasts(AxeVoiceService.ACTION_STATUS).contains("listening") }
        assertEquals(1, broadcasts(AxeVoiceService.ACTION_STATUS).count { it == "vosk-loading" })
    }

    @Test
    fun wakeSessionListensAgainAfterAnErrorAndACommandSessionDoesNot() {
        service = Robolectric.buildService(AxeVoiceService::class.java).create()
        val first = recognizer().lastRecognizerIntent
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("error:Речь не распознана", broadcasts(AxeVoiceService.ACTION_STATUS).last())
        assertNotSame(first, recognizer().lastRecognizerIntent)

        val finals = mutableListOf<String>()
        val helper = SpeechRecognizerHelper(app, {}, { finals += it }, {}, {})
        helper.startListening(oneShot = false, commandMode = true)
        val command = recognizer().lastRecognizerIntent
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertSame(command, recognizer().lastRecognizerIntent)
        helper.destroy()
    }
}
