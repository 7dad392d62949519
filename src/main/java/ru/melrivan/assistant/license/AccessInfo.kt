package ru.melrivan.assistant.license

/** The access block of a licence answer, as LicenseClient.parseStatus fills it. */
data class AccessInfo(
    val kind: String,
    val title: String,
    val statusLabel: String,
    val hint: String,
    val leftLabel: String?,
    val minutesLeft: Int?,
    val daysLeft: Int?,
    val endsAt: String?,
    val endsAtLabel: String?,
    val isTrial: Boolean,
    val planId: String?,
    val subscriptionId: String?,
    val primaryCta: String?,
    val primaryUrl: String?,
    val secondaryCta: String?,
    val secondaryUrl: String?,
    val trialUrl: String,
    val renewUrl: String,
    val hubUrl: String,
)
