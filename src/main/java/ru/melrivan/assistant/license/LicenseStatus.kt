/*
 * Holds the parsed outcome of a license check; error defaults to null and parseStatus never sets
 * it.
 */
package ru.melrivan.assistant.license

data class LicenseStatus(
    val allowed: Boolean,
    val reason: String,
    val source: String,
    val endsAt: String?,
    val planId: String?,
    val subscriptionId: String?,
    val authenticated: Boolean,
    val deviceId: String?,
    val access: AccessInfo?,
    val error: String? = null,
)
