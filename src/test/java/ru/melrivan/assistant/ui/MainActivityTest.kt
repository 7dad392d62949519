/*
 * Drives MainActivity through Compose nodes, found by text or by testTag. The tests check what
 * follows from each action: notification channels, received broadcasts, started activities and
 * rows in the repository. AppRule has order 0 so it wraps the compose rule that launches the
 * activity for each test. Camera and document picker results are fed back through the activity's
 * shadow. waitForText polls the semantics tree because replies and saved rows reach the screen
 * asynchronously.
 */
package ru.melrivan.assistant.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.melrivan.assistant.AppRule
import ru.melrivan.assistant.AxeApp
import ru.melrivan.assistant.stubs.StubServer
import ru.melrivan.assistant.voice.AxeVoiceService

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val rule = AppRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 10 s until some node holds the text, either exactly or as a substring.
     * Unlike onNodeWithText, it does not fail while the text is not yet shown.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun appStartsWithItsChannelsAndTabs() {
        val manager = rule.app.getSystemService(NotificationManager::class.java)
        // All three channels must exist once the activity is up.
        listOf(AxeApp.CHANNEL_VOICE, AxeApp.CHANNEL_ALARM, AxeApp.CHANNEL_NOTES).forEach { assertNotNull(manager.getNotificationChannel(it)) }
        listOf("Голос", "Будильники", "Проекты", "Клиенты", "Заметки", "Ещё").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun typedCommandShowsItsReply() {
        // The typed help command must bring a reply line that starts with the assistant's name.
        compose.onNodeWithTag("command_input").performTextInput("помощь")
        compose.onNodeWithTag("command_run").performClick()
        waitForText("Акс: Я Акс.", substring = true)
    }

    @Test
    fun statusBroadcastFromTheServiceShows() {
        // The broadcast is limited to the app's package and carries the status extra, which the
        // screen shows after its status label.
        rule.app.sendBroadcast(Intent(AxeVoiceService.ACTION_STATUS).setPackage(rule.app.packageName).putExtra(AxeVoiceService.EXTRA_STATUS, "awaiting"))
        waitForText("Статус: awaiting")
    }

    @Test
    fun customerFormChecksThePhoneSavesAndExports() {
        compose.onNodeWithText("Клиенты").performClick()
        compose.onNodeWithTag("customer_name").performTextInput("Иван")
        // Five digits fail the check, which wants 10 or 11 digits.
        compose.onNodeWithTag("customer_phone").performTextInput("12345")
        compose.onNodeWithTag("customer_save").performClick()
        waitForText("Проверьте номер телефона: нужно 10 или 11 цифр")

        // A formatted number starting with 8 has 11 digits and must be shown as +7 followed by the
        // other ten digits.
        compose.onNodeWithTag("customer_phone").performTextReplacement("8 (999) 123-45-67")
        compose.onNodeWithTag("customer_save").performClick()
        waitForText("+79991234567")

        compose.onNodeWithTag("customer_export").performClick()
        // Export must start a share chooser from the activity.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    }

    @Test
    fun projectInfoDialogAppendsItsText() {
        // The project already has a note, so the dialog's text must be appended on a new line
        // after it.
        runBlocking { rule.app.repository.addProject("Садовая 12", "два окна", null) }
        compose.onNodeWithText("Проекты").performClick()
        waitForText("Садовая 12")
        compose.onNodeWithText("Инфо").performClick()
        compose.onNodeWithTag("info_text").performTextInput("код 45")
        compose.onNodeWithText("Добавить").performClick()
        waitForText("Информация добавлена в проект")
        assertEquals("два окна\nкод 45", runBlocking { rule.app.repository.getProjectsOnce() }.single().note)
    }

    @Test
    fun projectPhotosBecomeAttachmentsThatOpen() {
        // The camera permission is granted up front, so the button goes straight to the capture
        // intent.
        shadowOf(rule.app).grantPermissions(Manifest.permission.CAMERA)
        runBlocking { rule.app.repository.addProject("Садовая 12", "", null) }
        compose.onNodeWithText("Проекты").performClick()
        waitForText("Садовая 12")
        val activity = shadowOf(compose.activity)
        compose.onNodeWithText("Архив до").performClick()
        compose.waitForIdle()
        // The capture intent's EXTRA_OUTPUT URI is where the photo is written; that same URI must
        // become attachment 1 once RESULT_OK arrives.
        val camera = activity.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.receiveResult(camera, Activity.RESULT_OK, Intent())
        waitForText("Фото 1")
        compose.onNodeWithText("Фото после").performClick()
        // The second button opens the document picker. Three URIs come back in the ClipData,
        // making four photos in all.
        val picker = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val picked = (7..9).map { "content://media/external/images/$it" }
        val clip = ClipData.newRawUri(null, Uri.parse(picked[0])).apply { picked.drop(1).forEach { addItem(ClipData.Item(Uri.parse(it))) } }
        activity.receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = clip })
        waitForText("Фото 4")
        // Attachments are stored newline-joined in the order they were added: the camera photo,
        // then the three picked images.
        assertEquals((listOf(photo.toString()) + picked).joinToString("\n"), runBlocking { rule.app.repository.getProjectsOnce() }.single().attachmentUris)
        compose.onNodeWithText("Фото 1").performClick()
        // Tapping a photo label opens its URI as the data of the next activity.
        assertEquals(photo, activity.nextStartedActivity.data)
    }

    @Test
    fun moreTabOpensExactAlarmSettingsAndTheLicenceLink() {
        // A local StubServer answers the licence check, and use closes it at the end.
        StubServer().use {
            // The tab row may need scrolling to reach the last tab. After that, the tab content is
            // scrolled to each item before it is clicked.
            compose.onNodeWithText("Ещё").performScrollTo().performClick()
            compose.onNodeWithTag("tab_content").performScrollToNode(hasText("Точные будильники"))
            compose.onNodeWithText("Точные будильники").performClick()
            assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(compose.activity).nextStartedActivity.action)
            compose.onNodeWithTag("tab_content").performScrollToNode(hasText("Проверить подписку"))
            // The check brings the refusal, and the subscribe link appears with it.
            compose.onNodeWithText("Проверить подписку").performClick()
            waitForText("Оформить подписку")
            compose.onNodeWithTag("tab_content").performScrollToNode(hasText("Оформить подписку"))
            // The refusal's snackbar may cover the link; a user waits, the test clicks through it.
            compose.onNodeWithText("Оформить подписку").performSemanticsAction(SemanticsActions.OnClick)
            val link = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, link.action)
            // The link is a VIEW intent to the vendor's billing page, carrying the device id as a
            // query parameter.
            assertTrue(link.data.toString().startsWith("https://vendor.example/?billing=1&device="))
        }
    }
}
