package ru.melrivan.assistant.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the system alarm that [AlarmScheduler] set and starts the ringing. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val id = intent?.getLongExtra("alarm_id", -1L) ?: return
        if (id < 0L) return
        AlarmRingingService.start(context, id, intent.getStringExtra("label").orEmpty().ifBlank { "Будильник" })
    }
}
