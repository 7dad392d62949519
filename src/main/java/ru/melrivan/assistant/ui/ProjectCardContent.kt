/*
 * Renders one project's card: the address with a note-and-visit summary, a delete button, three
 * action buttons, and a row for each attachment. The composable keeps no state of its own. Every
 * action goes to a caller callback keyed by project.id. The exception is the Info button, which
 * writes into the two MutableState holders passed in, so the caller owns what happens next. The
 * attachments list is shown in the order it is passed.
 */
package ru.melrivan.assistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melrivan.assistant.data.ProjectEntity

/** Содержимое карточки проекта: адрес, пометки, действия и вложения. */
@Composable
internal fun ProjectCardContent(
    project: ProjectEntity,
    attachments: List<String>,
    visit: String,
    onOpenAttachment: (String) -> Unit,
    infoProject: MutableState<ProjectEntity?>,
    infoText: MutableState<String>,
    onTakePhoto: (Long) -> Unit,
    onPickImages: (Long) -> Unit,
    onRemoveAttachment: (Long, String) -> Unit,
    onDelete: (Long) -> Unit,
) {
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the text column take all the width the delete icon leaves, which
            // keeps the icon at the row's right edge.
            Column(Modifier.weight(1f)) {
                Text(project.address, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // Заметка и дата выезда; если обе пусты — заглушка.
                Text(
                    listOfNotNull(project.note.takeIf(String::isNotBlank), visit).joinToString("\n")
                        .ifBlank { "Без пометок" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // There is no confirmation step here. Only the id is passed, so the caller must look
            // the project up again if it needs more.
            IconButton(onClick = { onDelete(project.id) }) { Icon(Icons.Filled.Delete, null) }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both holders are set in one click. infoText is cleared so text left from an earlier
            // opening does not carry over to this project.
            TextButton(onClick = { infoProject.value = project; infoText.value = "" }) {
                Icon(Icons.Filled.Info, null)
                Spacer(Modifier.width(4.dp))
                Text("Инфо")
            }
            // These buttons only report the project id. Capturing or picking images, and storing
            // the results, is left to the caller.
            TextButton(onClick = { onTakePhoto(project.id) }) {
                Icon(Icons.Filled.PhotoCamera, null)
                Spacer(Modifier.width(4.dp))
                Text("Архив до")
            }
            TextButton(onClick = { onPickImages(project.id) }) {
                Icon(Icons.Filled.Image, null)
                Spacer(Modifier.width(4.dp))
                Text("Фото после")
            }
        }
        // When the list is empty, the whole section is skipped, including the count header.
        if (attachments.isNotEmpty()) {
            Text("Фото и скриншоты: ${attachments.size}", fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // Labels use a 1-based position, so three URIs show as "Фото 1" to "Фото 3". Open and
            // remove receive the URI string itself, not the index.
            attachments.forEachIndexed { index, uri ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight stretches the label button across the row so the remove icon
                    // stays at the end.
                    TextButton(onClick = { onOpenAttachment(uri) }, modifier = Modifier.weight(1f)) {
                        Text("Фото ${index + 1}")
                    }
                    IconButton(onClick = { onRemoveAttachment(project.id, uri) }) {
                        Icon(Icons.Filled.DeleteForever, null)
                    }
                }
            }
        }
    }
}
