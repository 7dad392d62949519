/*
 * Downloads a zipped speech model over HTTP into app-private storage, unpacks it there, and
 * publishes progress through a state flow. ensureModel is the entry point. It checks for the key
 * model files and, only if they are absent, runs downloadAndUnpack, which streams the archive to a
 * temporary zip, extracts it under the models root and then rechecks. State moves from Missing
 * through Downloading to Ready, or to Error with the exception rethrown. isReady and deleteModel
 * also overwrite the shared state, so observers see their results too.
 */
package ru.melrivan.assistant.voice

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Скачивает и распаковывает офлайн-модель Vosk для русского языка
 * (`vosk-model-small-ru-0.22`) во внутреннее хранилище приложения.
 */
object VoskModelManager {

    const val MODEL_ID = "vosk-model-small-ru-0.22"
    private const val MODEL_URL =
        "https://alphacephei.com/vosk/models/$MODEL_ID.zip"

    sealed class State {
        data object Missing : State()
        data class Downloading(val progress: Float) : State()
        data object Ready : State()
        data class Error(val message: String) : State()
    }

    /**
     * The mutable state is private and exposed read-only below; it stays Missing until a check or
     * download changes it.
     */
    private val _state = MutableStateFlow<State>(State.Missing)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Each path lookup goes through here, so mkdirs guarantees the root exists before download or
     * unzip writes into it.
     */
    fun modelsRoot(context: Context): File =
        File(context.filesDir, "vosk-models").apply { mkdirs() }

    fun modelDir(context: Context): File = File(modelsRoot(context), MODEL_ID)

    /** Готова ли модель — есть ли её файлы, а не просто папка. */
    fun isReady(context: Context): Boolean {
        val dir = modelDir(context)
        // Ready means the acoustic model file plus either the config or the ivector file exists,
        // so a bare folder left by a partial unzip counts as not ready.
        val ok = dir.isDirectory && File(dir, "am/final.mdl").exists() &&
                (File(dir, "conf/model.conf").exists() ||
                        File(dir, "ivector/final.ie").exists())
        // When files are missing, a current Downloading or Error state is kept instead of being
        // reset to Missing, so a check during a download does not hide its progress.
        _state.value = if (ok) State.Ready else
            (if (_state.value is State.Downloading || _state.value is State.Error)
                _state.value else State.Missing)
        return ok
    }

    fun refresh(context: Context) { isReady(context) }

    /**
     * Скачивает модель, если её нет.
     * Ошибки загрузки пробрасываются вызывающей стороне.
     */
    suspend fun ensureModel(context: Context): File = withContext(Dispatchers.IO) {
        if (isReady(context)) return@withContext modelDir(context)
        downloadAndUnpack(context)
        // The second check catches an archive that unpacked without the expected files.
        if (!isReady(context)) error("Модель скачана, но файлы повреждены")
        modelDir(context)
    }

    private fun downloadAndUnpack(context: Context) {
        val root = modelsRoot(context)
        val zipFile = File(root, "$MODEL_ID.zip")
        val finalDir = modelDir(context)
        try {
            _state.value = State.Downloading(0f)
            // Чистим остатки прошлой попытки
            if (finalDir.exists()) finalDir.deleteRecursively()

            val conn = (URL(MODEL_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 30_000
                readTimeout = 60_000
                instanceFollowRedirects = true
            }
            conn.connect()
            check(conn.responseCode in 200..299) { "HTTP ${conn.responseCode}" }
            // A length of zero or less means the size is unknown; it becomes -1, which turns off
            // progress updates in the loop.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: -1L
            conn.inputStream.buffered().use { input ->
                zipFile.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    var read: Int
                    var done = 0L
                    while (input.read(buf).also { read = it } != -1) {
                        output.write(buf, 0, read)
                        done += read
                        if (total > 0) {
                            // Example: 25 MB received of 50 MB gives 0.5; coerceIn caps the value
                            // at 1 if more bytes arrive than were declared.
                            _state.value = State.Downloading((done.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
            }
            conn.disconnect()
            // The fixed 0.97 marks the unpack phase after the network transfer ends.
            _state.value = State.Downloading(0.97f)
            unzip(zipFile, root)
            // If the archive's top folder has another name, the first directory whose name
            // contains "ru" is renamed to the expected model directory.
            if (!finalDir.exists()) {
                // fallback: ищем папку, в имени которой есть "ru"
                root.listFiles()?.firstOrNull {
                    it.isDirectory && it.name.contains("ru")
                }?.let { if (it.absolutePath != finalDir.absolutePath) it.renameTo(finalDir) }
            }
            zipFile.delete()
            _state.value = State.Ready
        } catch (e: Exception) {
            // On any failure, both the partial zip and the partly extracted directory are removed,
            // and the exception is rethrown to the caller of ensureModel.
            zipFile.delete()
            if (finalDir.exists()) finalDir.deleteRecursively()
            _state.value = State.Error(e.message ?: "Ошибка загрузки модели")
            throw e
        }
    }

    private fun unzip(zipFile: File, targetDir: File) {
        ZipInputStream(FileInputStream(zipFile).buffered()).use { zis ->
            var entry: ZipEntry? = zis.nextEntry
            val buf = ByteArray(64 * 1024)
            val base = targetDir.canonicalFile
            val basePrefix = base.path + File.separator
            while (entry != null) {
                // Each entry is resolved to a canonical path that must be the target itself or lie
                // under it; an entry that escapes, such as one using "..", aborts the whole unzip.
                val out = File(base, entry.name).canonicalFile
                if (out != base && !out.path.startsWith(basePrefix)) {
                    error("Недопустимый путь в архиве: ${entry.name}")
                }
                if (entry.isDirectory) out.mkdirs()
                else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { os ->
                        var n: Int
                        // At the end of the current entry, read returns -1 rather than at the end
                        // of the archive, so each file gets only its own bytes.
                        while (zis.read(buf).also { n = it } != -1) os.write(buf, 0, n)
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }

    /**
     * Removes the extracted model and any leftover zip, then resets the state to Missing.
     */
    fun deleteModel(context: Context) {
        modelDir(context).deleteRecursively()
        File(modelsRoot(context), "$MODEL_ID.zip").delete()
        _state.value = State.Missing
    }
}
