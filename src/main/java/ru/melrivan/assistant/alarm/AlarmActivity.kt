/*
 * Alarm screen that can appear over the lock screen and wake the display. It reads alarm_id and
 * label from the intent that launched it, and again from any later intent, then renders
 * AlarmScreen with that label. The dismiss and snooze buttons become broadcasts to
 * AlarmActionReceiver carrying the same extras. After either button the activity finishes and
 * removes its task.
 */
package ru.melrivan.assistant.alarm

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ru.melrivan.assistant.ui.theme.AxeTheme

class AlarmActivity : ComponentActivity() {
    private var alarmId: Long = -1L
    /**
     * This is the default label, used when the intent's label is missing or blank.
     */
    private var label: String = "Будильник"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window is configured before setContent, so the lock-screen behaviour is in place
        // when the content is first shown.
        configureLockScreen()
        readAlarm(intent)

        setContent {
            AxeTheme {
                AlarmScreen(
                    label = label,
                    onDismiss = { performAction(AlarmActionReceiver.ACTION_DISMISS) },
                    onSnooze = { performAction(AlarmActionReceiver.ACTION_SNOOZE) }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent, and readAlarm replaces the id and
        // label so the buttons act on the alarm that arrived last.
        setIntent(intent)
        readAlarm(intent)
    }

    private fun readAlarm(intent: Intent?) {
        alarmId = intent?.getLongExtra("alarm_id", -1L) ?: -1L
        // Null, empty and blank labels all fall back to the default label.
        label = intent?.getStringExtra("label").orEmpty().ifBlank { "Будильник" }
    }

    private fun configureLockScreen() {
        // From API 27 these activity methods replace the deprecated window flags.
        // requestDismissKeyguard asks the system to remove the keyguard, and it prompts for
        // credentials when the keyguard is secure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }
        // The display stays on while this screen is visible, on every API level.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun performAction(action: String) {
        // With a valid id, the receiver both stops the ringing and updates the alarm. Without one
        // there is no stored alarm to change, so only the ringing service is stopped.
        if (alarmId >= 0) {
            val actionIntent = Intent(this, AlarmActionReceiver::class.java).apply {
                this.action = action
                putExtra("alarm_id", alarmId)
                putExtra("label", label)
            }
            sendBroadcast(actionIntent)
        } else {
            AlarmRingingService.stop(this)
        }
        // Removing the task also takes the alarm screen out of recents.
        finishAndRemoveTask()
    }
}
