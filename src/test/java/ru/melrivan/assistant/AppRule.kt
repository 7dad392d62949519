package ru.melrivan.assistant

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import ru.melrivan.assistant.data.AxeDatabase
import ru.melrivan.assistant.settings.AxePreferences
import ru.melrivan.assistant.stubs.StubServer

/**
 * Keeps every test to its own app: https goes to the stand-in server only, and the process-wide
 * database, preferences, FileProvider roots and view model factory are dropped afterwards, since Robolectric keeps static fields from one
 * test to the next while each test gets a new app and data folder.
 */
class AppRule : ExternalResource() {
    val app: AxeApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        StubServer.install()
    }

    public override fun after() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        listOf(AxeDatabase::class.java, AxePreferences::class.java).forEach { type ->
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Runs the main looper until [condition] holds; work on other threads gets real time. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(10)
    }
}
