/*
 * Outcome of an APK download: the saved file or a failure message.
 */
package ru.melrivan.assistant.update

import java.io.File

sealed class UpdateDownloadResult {
    data class Success(val apkFile: File) : UpdateDownloadResult()
    data class Error(val message: String) : UpdateDownloadResult()
}
