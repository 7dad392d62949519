/*
 * Turns throwables into plain-text reports and keeps only the latest fatal one and the latest
 * caught one, each under its own key in private shared preferences. install puts a handler in
 * front of the process-wide one for fatal errors, and recordSoftError stores caught errors.
 * lastCrash and lastSoftError read the stored reports back, and clear removes both. Both paths
 * build their text through buildReport, so the stored reports share one format.
 */
package ru.melrivan.assistant.util

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashReporter {
    private const val PREFS = "axe_crash_reporter"
    private const val KEY_LAST_CRASH = "last_crash"
    private const val KEY_LAST_SOFT_ERROR = "last_soft_error"
    /**
     * Characters kept per stored report. A longer report loses its tail, which is the end of the
     * stack trace.
     */
    private const val MAX_LEN = 12000

    fun install(context: Context) {
        val appContext = context.applicationContext
        // Kept so the new handler can pass each uncaught exception on after saving. Calling
        // install twice chains two copies, so each crash would be saved twice.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            saveCrash(appContext, thread.name, throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun recordSoftError(context: Context, where: String, throwable: Throwable) {
        val report = buildReport(where, Thread.currentThread().name, throwable)
        // The log gets the full report, and only the stored copy is cut to MAX_LEN. apply() writes
        // to disk in the background.
        Log.e("AxeCrashReporter", report, throwable)
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_SOFT_ERROR, report.take(MAX_LEN))
            .apply()
    }

    /**
     * Returns an empty string, never null, when no crash has been stored.
     */
    fun lastCrash(context: Context): String {
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_CRASH, "")
            .orEmpty()
    }

    fun lastSoftError(context: Context): String {
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_SOFT_ERROR, "")
            .orEmpty()
    }

    fun clear(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_LAST_CRASH)
            .remove(KEY_LAST_SOFT_ERROR)
            .apply()
    }

    private fun saveCrash(context: Context, threadName: String, throwable: Throwable) {
        val report = buildReport("fatal", threadName, throwable)
        // A failure while storing must not throw here, or the log and the previous handler would
        // be skipped. commit() writes before returning, since the previous handler may end the
        // process at once.
        runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_CRASH, report.take(MAX_LEN))
                .commit()
        }
        Log.e("AxeCrashReporter", report, throwable)
    }

    private fun buildReport(where: String, threadName: String, throwable: Throwable): String {
        // printStackTrace also writes any chained causes, so the whole cause chain ends up in the
        // report.
        val stack = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
        // Uses the device's time zone. Locale.US keeps the digits ASCII whatever the device
        // language.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // A null message leaves nothing after the colon in the error line.
        return """
            time=$time
            where=$where
            thread=$threadName
            app=Акс
            android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}
            device=${Build.MANUFACTURER} ${Build.MODEL}
            error=${throwable::class.java.name}: ${throwable.message.orEmpty()}

            $stack
        """.trimIndent()
    }
}
