/*
 * Outcome of sending a support report: a report id or an error message.
 */
package ru.melrivan.assistant.support

sealed class SupportReportResult {
    data class Success(val reportId: String) : SupportReportResult()
    data class Error(val message: String) : SupportReportResult()
}
