/*
 * Handles snooze and dismiss broadcasts for a ringing alarm. For any intent with a non-negative
 * alarm_id, it first stops AlarmRingingService and cancels that alarm's notification. Snooze then
 * moves the stored alarm time ten minutes ahead and reschedules it, while dismiss disables the
 * alarm and cancels its schedule. Both run their repository and scheduler work on an IO coroutine
 * under goAsync, which keeps it off the main thread and keeps the broadcast alive until the work
 * ends.
 */
package ru.melrivan.assistant.alarm

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.melrivan.assistant.AxeApp

class AlarmActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return
        val id = intent.getLongExtra("alarm_id", -1L)
        // A missing extra yields -1, so intents without an id are dropped before anything is
        // stopped.
        if (id < 0L) return
        try {
            // Ringing stops for every action, including any action that matches neither branch
            // below.
            AlarmRingingService.stop(context)
            // The id AlarmRingingService posted the alarm's notification under.
            context.getSystemService(NotificationManager::class.java)?.cancel(AlarmRingingService.notificationId(id))
            when (intent.action) {
                ACTION_SNOOZE -> {
                    val label = intent.getStringExtra("label") ?: "Будильник"
                    // goAsync keeps the broadcast alive after onReceive returns. finish must be
                    // called exactly once, and the finally block does that even if the repository
                    // or scheduler throws.
                    val pendingResult = goAsync()
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // Snooze for ten minutes
                            val next = System.currentTimeMillis() + 10 * 60_000L
                            // The time is saved before it is scheduled. For example, a snooze at
                            // 07:00:00 stores and schedules 07:10:00, which is 600,000 ms later.
                            AxeApp.instance.repository.updateAlarmTime(id, next)
                            AlarmScheduler(context).schedule(id, next, label)
                        } catch (_: Throwable) {
                        } finally {
                            pendingResult.finish()
                        }
                    }
                }
                ACTION_DISMISS -> {
                    val pendingResult = goAsync()
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // The stored state and the registered trigger are separate, so
                            // disabling the alarm in storage and cancelling its schedule are both
                            // needed.
                            AxeApp.instance.repository.setAlarmEnabled(id, false)
                            AlarmScheduler(context).cancel(id)
                        } catch (_: Throwable) {
                        } finally {
                            pendingResult.finish()
                        }
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }

    companion object {
        const val ACTION_DISMISS = "ru.melrivan.assistant.ALARM_DISMISS"
        const val ACTION_SNOOZE = "ru.melrivan.assistant.ALARM_SNOOZE"
    }
}
