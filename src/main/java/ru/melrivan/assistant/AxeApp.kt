/*
 * Application subclass that, when the process starts, sets up crash reporting and publishes itself
 * as a static instance. It then builds the preferences and the database-backed repository that
 * other components reach through that instance, and registers three notification channels. The
 * alarm receiver reads AxeApp.instance.repository, so it relies on onCreate having run first,
 * which Android guarantees before any receiver or activity of the app starts.
 */
package ru.melrivan.assistant

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import ru.melrivan.assistant.data.AxeDatabase
import ru.melrivan.assistant.data.AxeRepository
import ru.melrivan.assistant.settings.AxePreferences
import ru.melrivan.assistant.util.CrashReporter

class AxeApp : Application() {
    lateinit var repository: AxeRepository
        private set

    lateinit var preferences: AxePreferences
        private set

    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        // This is set before the repository is built. The properties are lateinit, so reading them
        // through instance before onCreate assigns them throws
        // UninitializedPropertyAccessException.
        instance = this
        preferences = AxePreferences.get(this)
        repository = AxeRepository(AxeDatabase.getInstance(this))
        createNotificationChannels()
    }

    /**
     * Re-creating a channel whose id already exists only refreshes its name and description, so
     * calling this on every start is harmless. It also means later edits to importance, sound or
     * vibration reach only devices where the id is new.
     */
    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        // Low importance makes this channel's notifications silent, and the badge is turned off as
        // well.
        val voice = NotificationChannel(
            CHANNEL_VOICE,
            getString(R.string.voice_service_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "\u0424\u043e\u043d\u043e\u0432\u0430\u044f \u0440\u0430\u0431\u043e\u0442\u0430 \u0433\u043e\u043b\u043e\u0441\u043e\u0432\u043e\u0433\u043e \u0430\u0441\u0441\u0438\u0441\u0442\u0435\u043d\u0442\u0430 \u0410\u043a\u0441"
            setShowBadge(false)
        }
        val alarms = NotificationChannel(
            CHANNEL_ALARM,
            getString(R.string.alarm_channel),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "\u0421\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u043d\u0438\u0435 \u0431\u0443\u0434\u0438\u043b\u044c\u043d\u0438\u043a\u043e\u0432"
            enableVibration(true)
            // Vibration timings are in milliseconds and alternate off and on: no delay, then 700
            // on, 350 off, 700 on, 350 off and 1000 on.
            vibrationPattern = longArrayOf(0, 700, 350, 700, 350, 1000)
            setBypassDnd(true)
            // Giving the sound USAGE_ALARM makes it follow the alarm volume rather than the
            // notification volume.
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            // The full notification content is shown on the lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val notes = NotificationChannel(
            CHANNEL_NOTES,
            getString(R.string.notification_channel),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "\u041d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f \u0438 \u0441\u043e\u0431\u044b\u0442\u0438\u044f \u0410\u043a\u0441"
        }
        manager.createNotificationChannel(voice)
        manager.createNotificationChannel(alarms)
        manager.createNotificationChannel(notes)
    }

    companion object {
        /**
         * Renaming any of these ids creates a new channel and leaves the old one, with its user
         * settings, on the device.
         */
        const val CHANNEL_VOICE = "axe_voice"
        const val CHANNEL_ALARM = "axe_alarm_v2"
        const val CHANNEL_NOTES = "axe_notes"
        const val FILE_AUTHORITY = "ru.melrivan.assistant.files"

        lateinit var instance: AxeApp
            private set
    }
}
