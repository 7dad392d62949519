package ru.melrivan.assistant

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.melrivan.assistant.stubs.StubCalendarProvider
import ru.melrivan.assistant.stubs.StubServer
import ru.melrivan.assistant.ui.MainActivity
import ru.melrivan.assistant.ui.MainViewModel

/**
 * Starts the app in its host, Robolectric: the stand-in server and calendar first, then
 * MainActivity through the manifest's AxeApp; once the silent startup checks are done it saves a
 * screenshot of each tab under target/start/ and prints the paths.
 * Run with: mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubServer.install()
        StubServer().use { server ->
            server.release = """{"appId":"axe-assistant","versionCode":12,"versionName":"1.0.11","apkUrl":"https://vendor.example/apk/axe-12.apk"}"""
            Robolectric.setupContentProvider(StubCalendarProvider::class.java, "com.android.calendar")
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                lateinit var activity: MainActivity
                scenario.onActivity { activity = it }
                val vm = ViewModelProvider(activity)[MainViewModel::class.java]
                compose.waitUntil(20_000) { vm.license.value.status != null && !vm.update.value.checking }
                listOf("Голос", "Будильники", "Проекты", "Клиенты", "Заметки", "Ещё").forEachIndexed { i, title ->
                    compose.onNodeWithText(title).performClick()
                    compose.waitForIdle()
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val file = File("target/start/tab-${i + 1}.png").absoluteFile
                    file.parentFile?.mkdirs()
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screenshot of \"$title\": $file")
                }
            }
        }
    }
}
