package ru.melrivan.assistant.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Sets and cancels the exact system alarms that fire [AlarmReceiver]. The request code comes from
 * the alarm id, so cancel(id) finds the PendingIntent that schedule(id, …) made.
 */
class AlarmScheduler(private val context: Context) {
    private val alarmManager = context.getSystemService(AlarmManager::class.java)

    /** Returns false when the system does not allow exact alarms; nothing is set then. */
    fun schedule(id: Long, triggerAtMillis: Long, label: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) return false
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent(id, label))
        return true
    }

    fun cancel(id: Long) {
        alarmManager.cancel(pendingIntent(id, ""))
    }

    // Extras do not take part in PendingIntent matching, so the label does not matter for cancel.
    private fun pendingIntent(id: Long, label: String): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .putExtra("alarm_id", id)
            .putExtra("label", label)
        return PendingIntent.getBroadcast(
            context, id.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
