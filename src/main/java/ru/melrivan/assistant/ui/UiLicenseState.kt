/*
 * Snapshot of license UI state: loading flag, fetched status and error text.
 */
package ru.melrivan.assistant.ui

import ru.melrivan.assistant.license.LicenseStatus

data class UiLicenseState(
    val loading: Boolean = false,
    val status: LicenseStatus? = null,
    val error: String? = null,
)
