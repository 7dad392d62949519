/*
 * Immutable snapshot of update UI state: check and download flags, progress, offered update,
 * downloaded APK, messages and dialog visibility.
 */
package ru.melrivan.assistant.ui

import java.io.File

import ru.melrivan.assistant.update.AppUpdateInfo

data class UiUpdateState(
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val downloadProgress: Float = 0f,
    val available: AppUpdateInfo? = null,
    val downloadedApk: File? = null,
    val statusText: String? = null,
    val error: String? = null,
    val dialogVisible: Boolean = false,
)
