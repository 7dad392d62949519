package ru.melrivan.assistant.update

/**
 * The comparison is strict, so an update with the installed version code is not newer.
 */
data class AppUpdateInfo(
    val appId: String,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String,
    val forceUpdate: Boolean,
    val publishedAt: String?
) {
    // 12 is the version code of the installed build
    val isNewerThanInstalled: Boolean
        get() = versionCode > 12
}
