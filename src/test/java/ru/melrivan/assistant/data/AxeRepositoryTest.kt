/*
 * Checks the rules AxeRepository keeps on top of AxeDatabase. Data written through one instance is
 * read back after the singleton is dropped, and customers are upserted by phone. Project notes and
 * attachments are joined with newlines, and getEnabledAlarms leaves disabled alarms out. Each test
 * starts from a fresh app through AppRule.
 */
package ru.melrivan.assistant.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.melrivan.assistant.AppRule

@RunWith(AndroidJUnit4::class)
class AxeRepositoryTest {
    @get:Rule
    val rule = AppRule()

    private val repo get() = rule.app.repository

    @Test
    fun dataOutlivesTheDatabaseInstance() = runBlocking {
        repo.addAlarm(5_000L, "Подъём")
        repo.addProject("Ленина 5", "", null)
        repo.addCustomer("79991234567", "Иван")
        repo.addNote("Купить саморезы")
        repo.logCommand("помощь", "Я Акс")
        // rule.after() nulls AxeDatabase.instance, so getInstance opens the database again. The
        // rows can only come back if they were stored, not just held by the old instance.
        rule.after()
        val reopened = AxeRepository(AxeDatabase.getInstance(rule.app))
        assertEquals(listOf("Подъём"), reopened.alarms.first().map { it.label })
        assertEquals(listOf("Ленина 5"), reopened.projects.first().map { it.address })
        assertEquals(listOf("Иван"), reopened.customers.first().map { it.name })
        assertEquals(listOf("Купить саморезы"), reopened.notes.first().map { it.text })
        assertEquals(listOf("помощь" to "Я Акс"), reopened.commandLog.first().map { it.raw to it.result })
    }

    @Test
    fun addCustomerUpsertsByPhone() = runBlocking {
        val id = repo.addCustomer("79991234567", "Иван", "ворота")
        // The same phone returns the same id. A blank name keeps the stored name, while the note
        // is replaced.
        assertEquals(id, repo.addCustomer("79991234567", " ", "домофон 12"))
        val stored = repo.getCustomersOnce().single()
        assertEquals("Иван" to "домофон 12", stored.name to stored.note)
    }

    @Test
    fun projectInfoIsJoinedAndFoundByAddress() = runBlocking {
        val id = repo.addProject("ул. Садовая 12", "", null)
        // Appended text is trimmed and added on a new line; an empty note gets no leading newline.
        repo.appendProjectInfo(id, " код ворот 45 ")
        repo.appendProjectInfo(id, "собака во дворе")
        assertEquals("код ворот 45\nсобака во дворе", repo.getProjectsOnce().single().note)
        // Lookup by address matches a trimmed fragment of the stored address. With no match it
        // returns null and the note gains nothing, as the next check shows.
        assertNull(repo.appendProjectInfoByAddress("Лесная", "ключи у соседа"))
        assertEquals(id, repo.appendProjectInfoByAddress(" Садовая ", "ключи у соседа")?.id)
        assertEquals("код ворот 45\nсобака во дворе\nключи у соседа", repo.getProjectsOnce().single().note)
    }

    @Test
    fun attachmentsAreStoredOnceAndRemoved() = runBlocking {
        val id = repo.addProject("Лесная 3", "", null)
        repo.addProjectAttachment(id, "content://a")
        // A repeated URI is stored once. The list keeps insertion order, joined with newlines.
        repo.addProjectAttachment(id, "content://a")
        repo.addProjectAttachment(id, "content://b")
        assertEquals("content://a\ncontent://b", repo.getProjectsOnce().single().attachmentUris)
        repo.removeProjectAttachment(id, "content://a")
        assertEquals("content://b", repo.getProjectsOnce().single().attachmentUris)
    }

    @Test
    fun alarmTimeReenablesAndDisabledAlarmsAreLeftOut() = runBlocking {
        val first = repo.addAlarm(1_000L, "раз")
        val second = repo.addAlarm(2_000L, "два")
        repo.setAlarmEnabled(first, false)
        repo.setAlarmEnabled(second, false)
        // Setting the time of a disabled alarm enables it again, so only second comes back, with
        // its new time 3000.
        repo.updateAlarmTime(second, 3_000L)
        assertEquals(listOf(second to 3_000L), repo.getEnabledAlarms().map { it.id to it.triggerAtMillis })
    }
}
