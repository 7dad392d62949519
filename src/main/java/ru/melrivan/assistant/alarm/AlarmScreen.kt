package ru.melrivan.assistant.alarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.melrivan.assistant.util.DateTimeRu

/** The ringing alarm over the lock screen: the time, the label, snooze and dismiss. */
@Composable
fun AlarmScreen(label: String, onDismiss: () -> Unit, onSnooze: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(DateTimeRu.formatTime(System.currentTimeMillis()), style = MaterialTheme.typography.displayLarge)
            Text(label, style = MaterialTheme.typography.headlineSmall)
            OutlinedButton(onClick = onSnooze, modifier = Modifier.fillMaxWidth()) { Text("Отложить на 10 минут") }
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Выключить") }
        }
    }
}
