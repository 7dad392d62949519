/*
 * Tests the alarm path under Robolectric. AlarmScheduler sets and cancels exact RTC_WAKEUP alarms,
 * and a fired alarm starts AlarmRingingService with a foreground notification. AlarmActionReceiver
 * applies snooze and dismiss to the repository, and AlarmActivity's buttons send those same
 * actions. ShadowAlarmManager's exact-alarm switch is static, so each test that schedules sets it
 * first. AppRule has order 0 so it wraps the compose rule: StubServer is installed before it runs,
 * and the singletons are reset after it.
 */
package ru.melrivan.assistant.alarm

import android.app.AlarmManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import ru.melrivan.assistant.AppRule
import ru.melrivan.assistant.AxeApp
import ru.melrivan.assistant.waitUntil

@RunWith(AndroidJUnit4::class)
class AlarmTest {
    @get:Rule(order = 0)
    val rule = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app get() = rule.app
    /**
     * A getter, so each access reads the shadow of the current test's app.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test
    fun scheduleSetsAnExactAlarmAndCancelRemovesIt() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // schedule returns true once the alarm is set. The alarm's PendingIntent carries alarm_id
        // and label as extras.
        assertTrue(AlarmScheduler(app).schedule(7L, 123_456L, "Замер"))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP to 123_456L, alarm.type to alarm.triggerAtTime)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(7L to "Замер", intent.getLongExtra("alarm_id", -1L) to intent.getStringExtra("label"))
        // cancel gets only the id and must still remove the alarm that was scheduled for it.
        AlarmScheduler(app).cancel(7L)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun scheduleIsRefusedWithoutExactAlarms() {
        // With exact alarms denied, schedule returns false and sets nothing, not even an inexact
        // alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(AlarmScheduler(app).schedule(7L, 123_456L, "Замер"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun firedAlarmRingsWithTheAlarmNotification() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Id 100000 is picked so the notification id check below hits its zero case.
        AlarmScheduler(app).schedule(100_000L, System.currentTimeMillis() + 1_000L, "Подъём")
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // The service start may come only after queued work, so the test idles the looper until
        // one is recorded.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(AlarmRingingService::class.java.name, started.component?.className)
        // Builds the service from the started intent and runs onStartCommand, which must post the
        // foreground notification checked next.
        val service = Robolectric.buildService(AlarmRingingService::class.java, started).create().startCommand(0, 1).get()
        // 100000 % 100000 is 0, which counts as 1.
        assertEquals(2_001, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(AxeApp.CHANNEL_ALARM, notification.channelId)
        // The two actions must be snooze for 10 minutes and turn off, in that order.
        assertEquals(listOf("Отложить 10 мин", "Выключить"), notification.actions.map { it.title.toString() })
        // The full-screen intent targets AlarmActivity with the same id and label as the alarm.
        val screen = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(AlarmActivity::class.java.name, screen.component?.className)
        assertEquals(100_000L to "Подъём", screen.getLongExtra("alarm_id", -1L) to screen.getStringExtra("label"))
    }

    /**
     * Sends an explicit broadcast to AlarmActionReceiver with an alarm_id and a label, the extras
     * the receiver reads.
     */
    private fun sendAction(action: String, id: Long) {
        app.sendBroadcast(
            Intent(app, AlarmActionReceiver::class.java).setAction(action).putExtra("alarm_id", id).putExtra("label", "Подъём")
        )
    }

    @Test
    fun snoozeMovesTheAlarmTenMinutesOnAndReschedulesIt() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The stored alarm starts disabled at time 1000, so the snooze must re-enable it as well
        // as move it.
        val id = runBlocking { app.repository.addAlarm(1_000L, "Подъём").also { app.repository.setAlarmEnabled(it, false) } }
        val before = System.currentTimeMillis()
        sendAction(AlarmActionReceiver.ACTION_SNOOZE, id)
        waitUntil { alarms.scheduledAlarms.isNotEmpty() }
        val stored = runBlocking { app.repository.getAlarm(id)!! }
        assertTrue(stored.enabled)
        // The new trigger must be now plus 600000 ms (10 minutes); the 10 s window covers the
        // test's own run time.
        assertTrue(stored.triggerAtMillis - before in 600_000L..610_000L)
        assertEquals(stored.triggerAtMillis, alarms.scheduledAlarms.single().triggerAtTime)
        // A snooze also stops the ringing service.
        assertEquals(AlarmRingingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun dismissDisablesAndCancelsTheAlarm() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val at = System.currentTimeMillis() + 60_000L
        val id = runBlocking { app.repository.addAlarm(at, "Подъём") }
        // The alarm is both stored and scheduled, so dismiss has an AlarmManager entry to cancel
        // and a row to disable.
        AlarmScheduler(app).schedule(id, at, "Подъём")
        sendAction(AlarmActionReceiver.ACTION_DISMISS, id)
        waitUntil { alarms.scheduledAlarms.isEmpty() }
        assertFalse(runBlocking { app.repository.getAlarm(id)!!.enabled })
    }

    @Test
    fun alarmScreenButtonsSendSnoozeAndDismiss() {
        // The screen is shown with the keyguard locked.
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        // Each button gets its own activity, because a click finishes the activity.
        for ((button, action) in listOf("Отложить на 10 минут" to AlarmActionReceiver.ACTION_SNOOZE, "Выключить" to AlarmActionReceiver.ACTION_DISMISS)) {
            val intent = Intent(app, AlarmActivity::class.java).putExtra("alarm_id", 5L).putExtra("label", "Подъём")
            val controller = Robolectric.buildActivity(AlarmActivity::class.java, intent).setup()
            compose.onNodeWithText("Подъём").assertExists()
            compose.onNodeWithText(button).performClick()
            // The last broadcast must carry the button's action and the activity's alarm id 5, and
            // the activity must be finishing afterwards.
            val sent = shadowOf(app).broadcastIntents.last()
            assertEquals(action to 5L, sent.action to sent.getLongExtra("alarm_id", -1L))
            assertTrue(controller.get().isFinishing)
            controller.destroy()
        }
    }
}
