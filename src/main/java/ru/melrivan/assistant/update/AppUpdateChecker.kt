package ru.melrivan.assistant.update

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.melrivan.assistant.license.LicenseClient

/** Asks the vendor for the app's latest release and downloads its APK. */
object AppUpdateChecker {
    private const val LATEST_URL = "https://vendor.example/api/apps/${LicenseClient.APP_ID}/latest"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000

    /** Network, HTTP and parse failures are returned as Error instead of being thrown. */
    suspend fun checkForUpdate(): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            val connection = open(LATEST_URL)
            val code = connection.responseCode
            if (code !in 200..299) {
                connection.disconnect()
                return@withContext UpdateCheckResult.Error("HTTP $code")
            }
            val json = try {
                JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            } finally {
                connection.disconnect()
            }
            val info = AppUpdateInfo(
                appId = json.optString("appId", LicenseClient.APP_ID),
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apkUrl"),
                releaseNotes = json.optString("releaseNotes", ""),
                forceUpdate = json.optBoolean("forceUpdate", false),
                publishedAt = json.optString("publishedAt", "").ifBlank { null },
            )
            if (info.isNewerThanInstalled) UpdateCheckResult.Available(info) else UpdateCheckResult.UpToDate
        } catch (e: Exception) {
            UpdateCheckResult.Error(e.message ?: "Не удалось проверить обновления")
        }
    }

    /** Streams the APK into the cache folder that the FileProvider shares, reporting progress. */
    suspend fun downloadApk(
        context: Context,
        info: AppUpdateInfo,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): UpdateDownloadResult = withContext(Dispatchers.IO) {
        val file = File(context.cacheDir, "updates/axe-${info.versionCode}.apk")
        try {
            file.parentFile?.mkdirs()
            val connection = open(info.apkUrl)
            try {
                val code = connection.responseCode
                if (code !in 200..299) return@withContext UpdateDownloadResult.Error("HTTP $code")
                val total = connection.contentLengthLong
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        var read: Int
                        while (input.read(buf).also { read = it } != -1) {
                            output.write(buf, 0, read)
                            done += read
                            onProgress(done, total)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            UpdateDownloadResult.Success(file)
        } catch (e: Exception) {
            file.delete()
            UpdateDownloadResult.Error(e.message ?: "Не удалось скачать обновление")
        }
    }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = CONNECT_TIMEOUT_MS
        readTimeout = READ_TIMEOUT_MS
        setRequestProperty("Accept", "application/json")
    }
}
