/*
 * On the IO dispatcher, picks the most relevant saved error text from CrashReporter, builds a JSON
 * payload with app, device and install details, and POSTs it to the support endpoint. The device
 * id comes from deviceId, which creates a random UUID once and keeps it in shared preferences, so
 * every report from one install carries the same id. Exceptions and non-2xx responses are both
 * returned as SupportReportResult.Error rather than thrown, so callers only need to branch on the
 * result.
 */
package ru.melrivan.assistant.support

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.melrivan.assistant.util.CrashReporter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

object SupportReporter {
    private const val API_URL = "https://reports.example/api/support/errors"

    private const val TIMEOUT_MS = 15_000
    private const val DEVICE_ID_KEY = "support_device_id"

    suspend fun sendLastError(context: Context, userMessage: String = ""): SupportReportResult = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        // Fallback chain: a blank crash report falls through to the last soft error, then to a
        // fixed message, so errorText is never blank.
        val errorText = CrashReporter.lastCrash(appContext)
            .ifBlank { CrashReporter.lastSoftError(appContext) }
            .ifBlank { "Пользователь отправил обращение без сохранённого crash-report." }

        runCatching {
            val body = JSONObject().apply {
                put("appId", "ru.melrivan.assistant")
                put("appName", "Акс")
                val installed = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
                put("appVersion", installed.versionName)
                put("versionCode", PackageInfoCompat.getLongVersionCode(installed))
                put("deviceId", deviceId(appContext))
                put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("androidVersion", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                // Payload caps: error text is cut to 12,000 characters and the user message to
                // 1,000; take counts UTF-16 chars, not bytes.
                put("errorText", errorText.take(12_000))
                put("userMessage", userMessage.take(1_000))
                put("source", "android")
            }
            val connection = (URL(API_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            // Non-2xx bodies arrive on errorStream, which may be null; orEmpty then leaves raw as
            // an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            connection.disconnect()
            if (code !in 200..299) {
                // Returning from the runCatching lambda yields an Error without throwing, so
                // getOrElse does not replace this message.
                return@runCatching SupportReportResult.Error("Сервер вернул HTTP $code")
            }
            // Invalid JSON or a missing report.id becomes an empty string, which the next line
            // replaces with a fixed label, so any 2xx response ends as Success.
            val reportId = runCatching {
                JSONObject(raw).optJSONObject("report")?.optString("id").orEmpty()
            }.getOrDefault("")
            SupportReportResult.Success(reportId.ifBlank { "отправлено" })
        }.getOrElse { error ->
            SupportReportResult.Error(error.message ?: "Не удалось отправить ошибку")
        }
    }

    // Stable per-install identifier, created once and kept in preferences.
    private fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("axe_support", Context.MODE_PRIVATE)
        val existing = prefs.getString(DEVICE_ID_KEY, null)
        // A blank stored value counts as missing and is replaced; apply writes it asynchronously.
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(DEVICE_ID_KEY, created).apply()
        return created
    }
}
