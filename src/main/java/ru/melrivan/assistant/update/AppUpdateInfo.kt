/*
 * Describes one release offered as an update. isNewerThanInstalled queries the package manager on
 * every read and is true only when versionCode is strictly greater, so an equal build counts as
 * current.
 */
package ru.melrivan.assistant.update

import androidx.core.content.pm.PackageInfoCompat
import ru.melrivan.assistant.AxeApp

data class AppUpdateInfo(
    val appId: String,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String,
    val forceUpdate: Boolean,
    val publishedAt: String?
) {
    // The installed build's version code is read from its package.
    val isNewerThanInstalled: Boolean
        get() = versionCode > AxeApp.instance.run { PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)) }
}
