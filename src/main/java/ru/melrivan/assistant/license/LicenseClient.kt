/*
 * Asks a remote endpoint whether this install is licensed and turns the reply into a LicenseStatus
 * inside a LicenseCheckResult. deviceId creates and stores a per-install identifier on first use,
 * and fingerprint and check both reuse it. check runs on the IO dispatcher: it posts a JSON
 * payload, reads the body from the success or error stream, and hands a 2xx body to parseStatus.
 * Every exception, including unparseable JSON, becomes an Error carrying its message.
 */
package ru.melrivan.assistant.license

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LicenseClient {
    private const val CHECK_URL = "https://vendor.example/api/billing/license/check"
    /**
     * These public links also serve as fallbacks in parseStatus when the server's access block
     * leaves out trialUrl, renewUrl or hubUrl.
     */
    const val HUB_URL = "https://vendor.example/"
    const val TRIAL_URL = "https://vendor.example/?trial=1"
    const val BILLING_URL = "https://vendor.example/?billing=1"
    const val APP_ID = "axe-assistant"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000
    private const val PREFS = "opora_license"
    private const val KEY_DEVICE = "device_id"

    /**
     * Returns the stored id when it is non-blank; otherwise builds one from ANDROID_ID, or from a
     * random UUID when ANDROID_ID is unreadable, blank or the excluded value, and saves it so
     * later calls return the same string.
     */
    fun deviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val androidId = try {
            Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }
        // Skip the ANDROID_ID value that many devices share
        val id = if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") {
            "axe-$androidId"
        } else {
            "axe-${UUID.randomUUID()}"
        }
        // apply writes in the background but updates the in-memory preferences at once, so an
        // immediate second call already finds the id.
        prefs.edit().putString(KEY_DEVICE, id).apply()
        return id
    }

    /**
     * Six fields joined by "|", such as "axe|ru.melrivan.assistant|<MANUFACTURER>|<MODEL>|34|axe-…";
     * any change in them changes the fingerprint.
     */
    private fun fingerprint(context: Context): String =
        listOf("axe", "ru.melrivan.assistant", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, deviceId(context))
            .joinToString("|")

    suspend fun check(context: Context): LicenseCheckResult = withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("appId", APP_ID)
                put("deviceId", deviceId(context))
                put("fingerprint", fingerprint(context))
                put("installedVersionCode", 12)
                put("installedVersionName", "1.0.11")
            }
            val connection = (URL(CHECK_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Reading the code sends the request; outside 200..299 the body comes from
            // errorStream, which can be null, leaving text empty.
            val code = connection.responseCode
            val text = try {
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            } finally {
                connection.disconnect()
            }
            // A 404, for example, yields Error("HTTP 404") and the body is not parsed.
            if (code !in 200..299) {
                return@withContext LicenseCheckResult.Error("HTTP $code")
            }
            // An empty or malformed body makes the JSONObject constructor throw, which the catch
            // below turns into an Error.
            LicenseCheckResult.Ok(parseStatus(JSONObject(text)))
        } catch (e: Exception) {
            LicenseCheckResult.Error(e.message ?: "Не удалось проверить подписку")
        }
    }

    private fun JSONObject.strOrNull(key: String): String? {
        if (!has(key) || isNull(key)) {
            return null
        }
        val v = optString(key, "").trim()
        // Trimmed empty text and the literal text "null" both count as missing, so " null " gives
        // null.
        return v.takeIf { it.isNotEmpty() && it != "null" }
    }

    private fun JSONObject.intOrNull(key: String): Int? {
        if (!has(key) || isNull(key)) {
            return null
        }
        // Negative numbers count as missing; a value optInt cannot convert comes back as 0.
        return optInt(key).takeIf { it >= 0 }
    }

    private fun parseStatus(json: JSONObject): LicenseStatus {
        // Without an access object the status carries no AccessInfo; top-level fields default to
        // allowed false, reason "unknown" and source "none", and error stays null.
        val accessRaw = json.optJSONObject("access")
        val access = accessRaw?.let { a ->
            AccessInfo(
                kind = a.optString("kind", "none"),
                title = a.optString("title", "Доступ"),
                statusLabel = a.optString("statusLabel", ""),
                hint = a.optString("hint", ""),
                leftLabel = a.strOrNull("leftLabel"),
                minutesLeft = a.intOrNull("minutesLeft"),
                daysLeft = a.intOrNull("daysLeft"),
                endsAt = a.strOrNull("endsAt"),
                endsAtLabel = a.strOrNull("endsAtLabel"),
                isTrial = a.optBoolean("isTrial", false),
                planId = a.strOrNull("planId"),
                subscriptionId = a.strOrNull("subscriptionId"),
                primaryCta = a.strOrNull("primaryCta"),
                primaryUrl = a.strOrNull("primaryUrl"),
                secondaryCta = a.strOrNull("secondaryCta"),
                secondaryUrl = a.strOrNull("secondaryUrl"),
                trialUrl = a.strOrNull("trialUrl") ?: TRIAL_URL,
                renewUrl = a.strOrNull("renewUrl") ?: BILLING_URL,
                hubUrl = a.strOrNull("hubUrl") ?: HUB_URL,
            )
        }
        return LicenseStatus(
            allowed = json.optBoolean("allowed", false),
            reason = json.optString("reason", "unknown"),
            source = json.optString("source", "none"),
            endsAt = json.strOrNull("endsAt"),
            planId = json.strOrNull("planId"),
            subscriptionId = json.strOrNull("subscriptionId"),
            authenticated = json.optBoolean("authenticated", false),
            deviceId = json.strOrNull("deviceId"),
            access = access,
        )
    }
}
