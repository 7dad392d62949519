package ru.melrivan.assistant.license

/** Outcome of one licence check: the parsed status, or a message when it could not be had. */
sealed class LicenseCheckResult {
    data class Ok(val status: LicenseStatus) : LicenseCheckResult()
    data class Error(val message: String) : LicenseCheckResult()
}
