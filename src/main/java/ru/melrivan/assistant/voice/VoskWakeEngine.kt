/*
 * Runs an on-device Vosk speech loop that alternates between a small wake-phrase grammar and an
 * open command recognizer, reporting every result through callbacks posted to the main thread.
 * start loads the model once, builds the wake recognizer and spawns a daemon thread that reads 16
 * kHz mono PCM and feeds whichever recognizer is current, under a shared lock. Callers drive the
 * cycle: after onWake they call enterCommandMode, and they return with resumeWake, while deadline
 * expiry with no usable text switches back on its own. stop tears down thread, recorder and
 * recognizer, and release also closes the cached model.
 */
package ru.melrivan.assistant.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import org.json.JSONObject
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer
import ru.melrivan.assistant.settings.AxePreferences
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Vosk wake-word and local command recognizer.
 *
 * Listens with a small wake grammar until a wake word is heard, then switches to a
 * free-form recognizer for a command until the command deadline passes.
 */
class VoskWakeEngine(
    context: Context,
    private val onWake: () -> Unit,
    private val onPartial: (String) -> Unit = {},
    private val onCommand: (String) -> Unit,
    private val onError: (String) -> Unit = {},
    private val onStatus: (String) -> Unit = {}
) {
    private val appContext = context.applicationContext
    private val prefs = AxePreferences.get(appContext)
    private val main = Handler(Looper.getMainLooper())
    // Guards recognizer replacement and use, so the audio thread never calls a recognizer that
    // switchRecognizer or stop is closing.
    private val lock = Any()
    private val running = AtomicBoolean(false)
    // While set, the audio thread polls every 40 ms instead of reading the recorder.
    private val paused = AtomicBoolean(false)
    private var model: Model? = null
    private var recognizer: Recognizer? = null
    private var recorder: AudioRecord? = null
    private var thread: Thread? = null
    @Volatile
    private var mode: Mode = Mode.WAKE
    @Volatile
    private var lastWakeMs: Long = 0L
    @Volatile
    private var commandDeadlineMs: Long = 0L

    fun isRunning(): Boolean = running.get()

    fun start(modelPath: String) {
        // A second start while running is a no-op, so a different modelPath is not applied.
        if (running.get()) return
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            safeCallback { onError("Нет разрешения на микрофон") }
            return
        }
        try {
            LibVosk.setLogLevel(LogLevel.WARNINGS)
            // The model is built only once, and a new path takes effect only after release clears
            // it.
            if (model == null) model = Model(modelPath)
            switchRecognizer(Mode.WAKE)
            startAudioLoop()
            // startAudioLoop reports its own failures and leaves running false then.
            if (running.get()) safeCallback { onStatus("vosk-wake") }
        } catch (e: Exception) {
            // Frees whatever was half set up before the error is reported.
            stop()
            safeCallback { onError("Vosk: ${e.message ?: "ошибка запуска"}") }
        }
    }

    fun stop() {
        running.set(false)
        paused.set(false)
        // Interrupting breaks the loop's sleep, and the running flag ends the read loop on its
        // next pass.
        try { thread?.interrupt() } catch (_: Exception) {}
        thread = null
        try { recorder?.stop() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        // Under the lock, so the audio thread never feeds a closed recognizer.
        synchronized(lock) {
            try { recognizer?.close() } catch (_: Exception) {}
            recognizer = null
        }
    }

    fun release() {
        stop()
        try { model?.close() } catch (_: Exception) {}
        model = null
    }

    fun pauseListening() { paused.set(true) }
    fun resumeWake() { paused.set(false); switchRecognizer(Mode.WAKE); safeCallback { onStatus("vosk-wake") } }
    fun enterCommandMode(timeoutMs: Long = 8_000L) {
        // The deadline is set before the mode switches, so the audio thread never sees COMMAND
        // with a stale deadline; for example, timeoutMs 8000 at time t gives t+8000.
        commandDeadlineMs = System.currentTimeMillis() + timeoutMs
        switchRecognizer(Mode.COMMAND)
        paused.set(false)
        safeCallback { onStatus("vosk-command") }
    }

    private fun switchRecognizer(newMode: Mode) {
        synchronized(lock) {
            mode = newMode
            // Mode is recorded even without a model, but then no recognizer is built and the audio
            // thread skips every buffer.
            val m = model ?: return
            try { recognizer?.close() } catch (_: Exception) {}
            recognizer = when (newMode) {
                // Constrained to the grammar, this recognizer can only emit the listed phrases or
                // "[unk]".
                Mode.WAKE -> Recognizer(m, SAMPLE_RATE.toFloat(), WAKE_GRAMMAR)
                Mode.COMMAND -> Recognizer(m, SAMPLE_RATE.toFloat()).apply {
                    setWords(false)
                    setPartialWords(false)
                }
            }
        }
    }

    private fun startAudioLoop() {
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // bufferSize is in bytes and never below 8000, which is 4000 samples or 250 ms at 16 kHz;
        // for example, a minBuf of 1280 doubles to 2560 and is raised to 8000.
        val bufferSize = (minBuf * 2).coerceAtLeast(8_000)
        // Checked again because start may be reached after the permission was revoked.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            safeCallback { onError("Нет разрешения на микрофон") }
            return
        }
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
            )
        } catch (_: SecurityException) {
            safeCallback { onError("Доступ к микрофону был отозван") }
            return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            safeCallback { onError("Не удалось открыть микрофон") }
            return
        }
        recorder = rec
        // Set before the thread starts so its loop condition holds on the first pass.
        running.set(true)
        paused.set(false)
        try {
            rec.startRecording()
        } catch (t: Throwable) {
            running.set(false)
            try { rec.release() } catch (_: Throwable) {}
            recorder = null
            safeCallback { onError("Не удалось запустить микрофон: ${t.message ?: "ошибка"}") }
            return
        }
        val loopThread = Thread({
            var fatal: Throwable? = null
            try {
                // Two bytes per 16-bit sample, so the byte size is halved.
                val buffer = ShortArray(bufferSize / 2)
                while (running.get() && !Thread.currentThread().isInterrupted) {
                    if (paused.get()) {
                        try { Thread.sleep(40) } catch (_: InterruptedException) { break }
                        continue
                    }
                    // A throwing read is treated like an empty one and the buffer is skipped.
                    val n = try { rec.read(buffer, 0, buffer.size) } catch (_: Exception) { -1 }
                    if (n <= 0) continue
                    var finalResult: String? = null
                    var partialResult: String? = null
                    var expiredText: String? = null
                    // Results are only captured here and handled after the lock is released,
                    // keeping the lock held just while the recognizer is used.
                    synchronized(lock) {
                        val r = recognizer ?: return@synchronized
                        try {
                            if (r.acceptWaveForm(buffer, n)) finalResult = r.result
                            else partialResult = r.partialResult
                            // Checked on every buffer; for example, with a deadline of t+8000, a
                            // buffer read at t+8100 flushes the pending audio through finalResult.
                            if (mode == Mode.COMMAND && System.currentTimeMillis() > commandDeadlineMs) {
                                expiredText = try { extractText(r.finalResult) } catch (_: Exception) { "" }
                            }
                        } catch (e: Exception) {
                            safeCallback { onError("Vosk read: ${e.message}") }
                        }
                    }
                    finalResult?.let { handleFinal(it) }
                    partialResult?.let { handlePartial(it) }
                    if (expiredText != null) {
                        val clean = expiredText.orEmpty()
                        // Expired text is sent as a command only if it is non-blank and free of
                        // the wake word; otherwise the engine returns to wake mode on the main
                        // thread.
                        if (clean.isNotBlank() && !WakeWordDetector.containsWakeWord(clean, prefs.current().wakeSensitivity)) {
                            safeCallback { onCommand(clean) }
                        } else {
                            safeCallback {
                                switchRecognizer(Mode.WAKE)
                                onStatus("vosk-wake")
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                fatal = t
            }
            // A normal stop or interrupt ends the loop quietly; only failures are reported.
            val error = fatal ?: return@Thread
            running.set(false)
            safeCallback { onError("Vosk audio: ${error.message ?: "сбой"}") }
        }, "axe-vosk-audio")
        // Daemon, so the audio thread does not keep the process alive.
        loopThread.isDaemon = true
        loopThread.start()
        thread = loopThread
    }

    private fun handlePartial(json: String) {
        val text = extractPartial(json)
        if (text.isBlank()) return
        safeCallback { onPartial(text) }
        // Partials can trigger a wake only in wake mode; in command mode they are just echoed.
        if (mode == Mode.WAKE) maybeWake(text)
    }

    private fun handleFinal(json: String) {
        val text = extractText(json)
        if (text.isBlank()) return
        safeCallback { onPartial(text) }
        when (mode) {
            Mode.WAKE -> maybeWake(text)
            Mode.COMMAND -> {
                val sensitivity = prefs.current().wakeSensitivity
                // If stripping the wake word leaves nothing, the full text is kept instead.
                val stripped = WakeWordDetector.stripWakeWord(text, sensitivity).ifBlank { text }
                // A command is suppressed only when the text still has a wake word and stripping
                // it again leaves nothing.
                if (!WakeWordDetector.containsWakeWord(stripped, sensitivity) || WakeWordDetector.stripWakeWord(stripped, sensitivity).isNotBlank()) {
                    safeCallback { onCommand(stripped) }
                }
            }
        }
    }

    private fun maybeWake(text: String) {
        val now = System.currentTimeMillis()
        // Debounce of 1200 ms: after a wake at 10000, a hit at 10900 is ignored and one at 11200
        // is accepted.
        if (now - lastWakeMs < 1_200L) return
        val sensitivity = prefs.current().wakeSensitivity
        if (WakeWordDetector.containsWakeWord(text, sensitivity) || grammarLooksLikeWake(text)) {
            lastWakeMs = now
            safeCallback { onWake() }
        }
    }

    // Every callback runs on the main looper, and any exception it throws is swallowed so it
    // cannot reach the audio thread.
    private fun safeCallback(block: () -> Unit) {
        main.post {
            try { block() } catch (_: Throwable) {}
        }
    }

    // The wake grammar outputs only its own phrases, so matching any single wake token is enough;
    // a greeting word alone ("эй", "ок", "hey", "ok") is not. "ё" is folded to "е" before comparing.
    private fun grammarLooksLikeWake(text: String): Boolean {
        val lower = text.lowercase(Locale.ROOT).replace('ё', 'е').trim()
        if (lower.isBlank()) return false
        val words = lower.split(Regex("\\s+")).toSet()
        return words.any { it in setOf("акс", "axe", "окс", "аке", "ак") }
    }

    // Malformed JSON yields an empty string, as does a missing "text" key through optString.
    private fun extractText(json: String): String = try {
        JSONObject(json).optString("text").trim()
    } catch (_: Exception) {
        ""
    }

    // Same as extractText but reads the "partial" key that Vosk partial results carry.
    private fun extractPartial(json: String): String = try {
        JSONObject(json).optString("partial").trim()
    } catch (_: Exception) {
        ""
    }

    enum class Mode { WAKE, COMMAND }

    companion object {
        /**
         * Used for both the recorder and the recognizers, which must agree on the rate.
         */
        private const val SAMPLE_RATE = 16_000
        private const val WAKE_GRAMMAR = "[\"акс\", \"эй акс\", \"ок акс\", \"хеллоу акс\", \"axe\", \"hey axe\", \"ok axe\", \"окс\", \"аке\", \"ак\", \"[unk]\"]"
    }
}
