/*
 * Runs the jobs that reach the network against StubServer: the licence check, the app update, the
 * support report, the CSV share and the Vosk model download. Each test builds its own StubServer
 * instance and sets its fields before the call that needs them: release, apk, voskZip and failWith
 * choose the answer, and reports records what arrived. waitUntil idles the main looper until the
 * view model's state flows settle. AppRule installs the server routing first and resets the
 * process-wide singletons afterwards, so one test cannot leak a database or a view model factory
 * into the next.
 */
package ru.melrivan.assistant

import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.robolectric.Shadows.shadowOf
import ru.melrivan.assistant.data.CustomerEntity
import ru.melrivan.assistant.export.CustomerCsvExporter
import ru.melrivan.assistant.stubs.StubServer
import ru.melrivan.assistant.ui.MainViewModel
import ru.melrivan.assistant.update.AppUpdateChecker
import ru.melrivan.assistant.util.CrashReporter
import ru.melrivan.assistant.voice.VoskModelManager

/** The jobs that talk to the vendor's servers and the Vosk model host, through the stand-in. */
@RunWith(AndroidJUnit4::class)
class ServerJobsTest {
    @get:Rule
    val rule = AppRule()

    private val app get() = rule.app
    /**
     * A fresh server per test; the tests change its fields between calls and expect the next
     * request to see the new answer.
     */
    private val server = StubServer()

    @After
    fun stopServer() {
        // Wrapped in runCatching because a test may already have closed the server itself, and a
        // second close must not fail the teardown.
        runCatching { server.close() }
    }

    /**
     * Creating the view model starts the licence and update checks. Waiting until a status exists
     * and checking has ended keeps those startup results from landing in the middle of the test's
     * own calls.
     */
    private fun viewModelAfterStartup() = MainViewModel(app).also { vm ->
        waitUntil { vm.license.value.status != null && !vm.update.value.checking }
    }

    @Test
    fun licenceIsRefusedAndANetworkErrorKeepsTheLastStatus() {
        // At startup the server refuses the licence, so the status is not allowed.
        val vm = viewModelAfterStartup()
        val status = vm.license.value.status!!
        assertFalse(status.allowed)
        // The refusal's access hint must contain the device id that the same status reports.
        assertTrue(status.access!!.hint.contains(status.deviceId!!))
        // The startup check sets no message; only the explicit checkLicense call below is expected
        // to post one.
        assertNull(vm.message.value)
        vm.checkLicense()
        waitUntil { !vm.license.value.loading }
        assertEquals("Нужна подписка", vm.message.value)

        // With the server closed the next check fails. The last status must stay exactly as it
        // was, the message gets the subscription prefix, and error holds a non-blank text.
        server.close()
        vm.checkLicense()
        waitUntil { !vm.license.value.loading }
        assertEquals(status, vm.license.value.status)
        assertTrue(vm.message.value!!.startsWith("Подписка: "))
        assertTrue(vm.license.value.error!!.isNotBlank())
    }

    /**
     * Builds the release JSON the server answers with, with versionName derived as 1.0.<code>. The
     * installed app reports code 12 and name 1.0.11, as the messages below show, so only a code
     * above 12 counts as an update.
     */
    private fun release(code: Int, force: Boolean) =
        """{"appId":"axe-assistant","versionCode":$code,"versionName":"1.0.$code","apkUrl":"https://vendor.example/apk/axe-$code.apk","releaseNotes":"Исправления","forceUpdate":$force}"""

    @Test
    fun forcedUpdateIsShownDownloadedAndHandedOutOnce() {
        val apk = ByteArray(200_000) { it.toByte() }
        server.release = release(13, force = true)
        server.apk = apk
        // Release 13 marked forceUpdate is offered at startup, and dismissing a forced update
        // leaves its dialog visible.
        val vm = viewModelAfterStartup()
        assertEquals("1.0.13", vm.update.value.available?.versionName)
        vm.dismissUpdateDialog()
        assertTrue(vm.update.value.dialogVisible)

        // The download ends by posting the INSTALL_UPDATE_APK message with progress at exactly 1.
        // The downloaded file can be taken once; a second consume returns null.
        vm.downloadAndPrepareUpdate()
        waitUntil { vm.message.value == "INSTALL_UPDATE_APK" }
        assertEquals(1f, vm.update.value.downloadProgress)
        assertTrue(vm.consumeDownloadedApk()!!.readBytes().contentEquals(apk))
        assertNull(vm.consumeDownloadedApk())

        // Calling downloadApk directly checks the progress callback: more than one call, and the
        // last one has done equal to total, both 200000 bytes.
        val progress = mutableListOf<Pair<Long, Long>>()
        runBlocking { AppUpdateChecker.downloadApk(app, vm.update.value.available!!) { done, total -> progress += done to total } }
        assertTrue(progress.size > 1)
        assertEquals(apk.size.toLong() to apk.size.toLong(), progress.last())

        // A release with the same code 12 as the app is no update; it clears available and reports
        // the installed version instead.
        server.release = release(12, force = false)
        vm.checkForUpdates()
        waitUntil { vm.message.value == "У вас актуальная версия 1.0.11 (12)" }
        assertNull(vm.update.value.available)

        // Once the app itself is at 13, release 13 is no longer an update.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { longVersionCode = 13; versionName = "1.0.13" }
        server.release = release(13, force = false)
        vm.checkForUpdates()
        waitUntil { vm.message.value == "У вас актуальная версия 1.0.13 (13)" }
    }

    @Test
    fun supportReportGetsAnIdAnHttpErrorIsReportedAndTheErrorIsCleared() {
        // The soft error is recorded before the view model exists, so the report sent below must
        // carry its text as errorText.
        CrashReporter.recordSoftError(app, "test", IllegalStateException("микрофон занят"))
        val vm = viewModelAfterStartup()
        // The first report is expected back with ID SR-1, and its body carries both the recorded
        // error and the user's words.
        vm.sendErrorToSupport("не слышит")
        waitUntil { !vm.voice.value.sendingError && vm.voice.value.supportMessage.isNotBlank() }
        assertEquals("Ошибка отправлена в поддержку. ID: SR-1", vm.voice.value.supportMessage)
        val report = server.reports.single()
        assertTrue(report.getString("errorText").contains("микрофон занят"))
        assertEquals("не слышит", report.getString("userMessage"))

        // failWith makes the server answer HTTP 500, and that status must appear in
        // supportMessage. clearCrashInfo then empties both lastSoftError and supportMessage.
        server.failWith = 500
        vm.sendErrorToSupport()
        waitUntil { vm.voice.value.supportMessage.startsWith("Не удалось") }
        assertEquals("Не удалось отправить: Сервер вернул HTTP 500", vm.voice.value.supportMessage)
        vm.clearCrashInfo()
        assertEquals("" to "", vm.voice.value.lastSoftError to vm.voice.value.supportMessage)
    }

    @Test
    fun customersCsvIsSharedWithEscapedFields() {
        // A name with double quotes and a note with a comma exercise both CSV escaping cases.
        val chooser = CustomerCsvExporter.shareIntent(app, listOf(CustomerEntity(1, "Иван \"Прораб\"", "+79991234567", "ворота, код 5")))
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/csv", send.type)
        // The send intent must grant read permission so the receiving app can open the content
        // URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI is the cache file exports/customers.csv exposed under the app's FileProvider
        // authority.
        assertEquals("content://ru.melrivan.assistant.files/exports/customers.csv", uri.toString())
        val text = File(app.cacheDir, "exports/customers.csv").readText(Charsets.UTF_8)
        // The expected file starts with a UTF-8 BOM and ends each line with CRLF. Every field is
        // quoted and inner quotes are doubled, so the quoted nickname becomes ""Прораб"" inside an
        // outer pair.
        assertEquals("\uFEFFИмя,Телефон,Заметка\r\n\"Иван \"\"Прораб\"\"\",\"+79991234567\",\"ворота, код 5\"\r\n", text)
    }

    /**
     * Builds an in-memory zip that holds one byte per named entry, which is enough for the model
     * manager to unpack.
     */
    private fun zip(vararg entries: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(1); zip.closeEntry() } }
    }.toByteArray()

    @Test
    fun voskModelDownloadsToReadyAndIsDeleted() {
        // Both entries sit under one top-level folder, yet the assertion below expects
        // am/final.mdl directly inside modelDir.
        server.voskZip = zip("vosk-model-small-ru-0.22/am/final.mdl", "vosk-model-small-ru-0.22/conf/model.conf")
        val vm = viewModelAfterStartup()
        vm.downloadVoskModel()
        waitUntil { vm.message.value != null }
        assertEquals("Vosk-модель готова. Можно включать прослушивание.", vm.message.value)
        assertEquals(VoskModelManager.State.Ready, vm.voskState.value)
        assertTrue(File(VoskModelManager.modelDir(app), "am/final.mdl").exists())
        // Deleting is synchronous: the state and the folder are checked right after the call,
        // without waiting.
        vm.deleteVoskModel()
        assertEquals(VoskModelManager.State.Missing, vm.voskState.value)
        assertFalse(VoskModelManager.modelDir(app).exists())
    }

    @Test
    fun voskZipEntryOutsideTheFolderIsRefused() {
        // The ../ entry would unpack outside the model folder. ensureModel must throw, set the
        // state to Error and write nothing to filesDir.
        server.voskZip = zip("../escape.txt")
        val error = runCatching { runBlocking { VoskModelManager.ensureModel(app) } }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().startsWith("Недопустимый путь в архиве"))
        assertTrue(VoskModelManager.state.value is VoskModelManager.State.Error)
        assertFalse(File(app.filesDir, "escape.txt").exists())
    }
}
