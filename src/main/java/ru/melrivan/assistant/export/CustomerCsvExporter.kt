package ru.melrivan.assistant.export

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import ru.melrivan.assistant.AxeApp
import ru.melrivan.assistant.data.CustomerEntity

/** Writes the customers to a CSV file and builds the intent that shares it. */
object CustomerCsvExporter {

    /** UTF-8 with a byte order mark, so a spreadsheet opens the Cyrillic text as it is. */
    fun toCsv(customers: List<CustomerEntity>): String = buildString {
        append('\uFEFF')
        append("Имя,Телефон,Заметка\r\n")
        customers.forEach { c ->
            append(listOf(c.name, c.phone, c.note).joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" })
            append("\r\n")
        }
    }

    fun shareIntent(context: Context, customers: List<CustomerEntity>): Intent {
        val file = File(context.cacheDir, "exports/customers.csv")
        file.parentFile?.mkdirs()
        file.writeText(toCsv(customers), Charsets.UTF_8)
        val uri = FileProvider.getUriForFile(context, AxeApp.FILE_AUTHORITY, file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/csv")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, "Клиенты Акс")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        send.clipData = ClipData.newRawUri("customers.csv", uri)
        return Intent.createChooser(send, "Экспорт клиентов")
    }
}
