/*
 * Outcome of an update check: a newer release, nothing newer, or a failure message.
 */
package ru.melrivan.assistant.update

sealed class UpdateCheckResult {
    data class Available(val info: AppUpdateInfo) : UpdateCheckResult()
    data object UpToDate : UpdateCheckResult()
    data class Error(val message: String) : UpdateCheckResult()
}
