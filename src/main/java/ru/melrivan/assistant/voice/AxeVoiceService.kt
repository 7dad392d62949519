/*
 * Runs a foreground microphone service that waits for a wake word, captures the spoken command
 * after it, executes the command and speaks the reply before listening again. Listening uses
 * either a Vosk engine, loaded off the main thread when it is enabled and its model is ready, or
 * the platform speech recognizer, which spots the wake word in partial results. A set of volatile
 * flags gates every recognizer callback so that only one utterance is handled at a time, and each
 * path resets them before it resumes listening. Progress, transcripts and replies reach the UI as
 * broadcasts limited to this package. The companion's helpers start the service and deliver
 * actions to it as intents.
 */
package ru.melrivan.assistant.voice

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.melrivan.assistant.AxeApp
import ru.melrivan.assistant.R
import ru.melrivan.assistant.settings.AxePreferences
import ru.melrivan.assistant.ui.MainActivity
import ru.melrivan.assistant.util.CrashReporter

class AxeVoiceService : Service() {

    private lateinit var prefs: AxePreferences
    private lateinit var tts: AxeTts
    private lateinit var executor: CommandExecutor
    /**
     * Null when the ToneGenerator constructor throws, so the wake beep is simply skipped.
     */
    private var tone: ToneGenerator? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Assigned only on the main thread, after the model has loaded and the engine has been built.
     */
    private var vosk: VoskWakeEngine? = null
    /** The running Vosk model load; the engine is set only when it ends. */
    private var voskLoad: Job? = null
    private var recognizer: SpeechRecognizerHelper? = null

    /**
     * True from the moment an utterance is accepted until its reply has been spoken; while it is
     * set, wake and command callbacks return early.
     */
    @Volatile private var processing = false
    /**
     * Set once the wake word is heard; handleUtterance then treats the next speech as a command
     * even if it has no wake word.
     */
    @Volatile private var awaitingCommand = false
    @Volatile private var commandMode = false
    /**
     * True between stopping the recognizer and the end of the "Слушаю" prompt; error callbacks
     * raised by that stop are not reported while it is set.
     */
    @Volatile private var switchingToCommand = false
    /**
     * Set while the recognizer listens continuously for a command; an error in this state, when no
     * command is being processed, counts as a missed command.
     */
    @Volatile private var commandListeningActive = false
    /**
     * Chooses which engine the resume code restarts: "vosk" resumes wake listening, anything else
     * restarts the recognizer.
     */
    @Volatile private var engineMode: String = "none"

    /**
     * Sends any uncaught exception from the scope's coroutines to recoverFromVoiceError instead of
     * crashing the service.
     */
    private val errorHandler = CoroutineExceptionHandler { _, throwable ->
        recoverFromVoiceError(where = "coroutine", throwable = throwable)
    }
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate runs
     * launched blocks at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + errorHandler)

    /**
     * Preferences, TTS and the executor must exist before the pipeline starts, because engine
     * callbacks use them. The foreground notification is posted before any engine starts.
     */
    override fun onCreate() {
        super.onCreate()
        prefs = AxePreferences.get(this)
        tts = AxeTts(this)
        executor = CommandExecutor(this)
        // ToneGenerator volume runs from 0 to 100, so the beep plays at 25 percent on the
        // notification stream.
        tone = try { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 25) } catch (_: Exception) { null }
        acquireWakeLock()
        startInForeground()
        isRunning = true
        startListeningPipeline()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // START_NOT_STICKY keeps the system from recreating the service once the user has
            // asked it to stop.
            ACTION_STOP -> { stopSelfSafely(); return START_NOT_STICKY }
            ACTION_PROCESS_TEXT -> {
                val text = intent.getStringExtra(EXTRA_TEXT).orEmpty()
                // fromUi skips the wake-word requirement; blank text is dropped.
                if (text.isNotBlank()) handleUtterance(text, fromUi = true)
                return START_STICKY
            }
            ACTION_RELOAD_TTS -> { tts.reloadSettings(); return START_STICKY }
            // Rebuilds the engine from scratch, picking up changed preferences or a newly
            // downloaded model.
            ACTION_RESTART_ENGINE -> { startListeningPipeline(); return START_STICKY }
            // Only a plain start (or a restart without an intent) revives the engines
            null, ACTION_START -> Unit
            else -> return START_STICKY
        }
        // Other actions keep the running engine. Only a start with no live or loading engine
        // builds a new one.
        if (vosk == null && recognizer == null && voskLoad?.isActive != true) startListeningPipeline()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The "stopped" status goes out before the engines are released, and the scope is cancelled
     * last, which stops any pending load or command coroutine.
     */
    override fun onDestroy() {
        isRunning = false
        sendStatus("stopped")
        stopEngines()
        tts.shutdown()
        tone?.release()
        tone = null
        releaseWakeLock()
        scope.cancel()
        super.onDestroy()
    }

    private fun startInForeground() {
        // FLAG_IMMUTABLE with FLAG_UPDATE_CURRENT reuses a single intent that opens MainActivity
        // from the notification.
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, AxeApp.CHANNEL_VOICE)
            .setContentTitle(getString(R.string.voice_service_title))
            .setContentText(getString(R.string.voice_service_text))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        try {
            // From API 34 on, the foreground service types are passed explicitly; older releases
            // use the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(
                    this, NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else startForeground(NOTIFICATION_ID, notification)
        } catch (t: Throwable) {
            // Retry with the microphone type alone if the combined type is rejected
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // This retry applies only on API 34 and later; on older releases the original
                // exception is rethrown.
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else throw t
        }
    }

    /**
     * Every flag is cleared before a new engine starts, so no half-finished wake or command state
     * carries over. For example, with useVoskWake on but the model not ready, the recognizer path
     * is used.
     */
    private fun startListeningPipeline() {
        stopEngines()
        processing = false
        awaitingCommand = false
        commandMode = false
        switchingToCommand = false
        commandListeningActive = false
        val useVosk = prefs.current().useVoskWake && VoskModelManager.isReady(this)
        if (useVosk) startVoskEngine() else startSttFallback()
    }

    private fun startVoskEngine() {
        engineMode = "vosk"
        sendStatus("vosk-loading")
        // The model is prepared on the IO dispatcher. The engine is created in a child coroutine
        // on Main, so cancelling voskLoad also cancels a build that has not run yet. Any failure
        // falls back to the recognizer.
        voskLoad = scope.launch(Dispatchers.IO) {
            try {
                val modelDir = VoskModelManager.ensureModel(this@AxeVoiceService)
                launch(Dispatchers.Main) {
                    // Every callback is wrapped in runCatching, so a throw inside the engine
                    // reaches recovery or is dropped. An engine error switches the service to the
                    // recognizer.
                    val engine = VoskWakeEngine(
                        context = this@AxeVoiceService,
                        onWake = { runCatching { onVoskWake() }.onFailure { recoverFromVoiceError("vosk-wake", it) } },
                        onPartial = { text -> runCatching { sendTranscript(text, true) } },
                        onCommand = { text -> runCatching { onVoskCommand(text) }.onFailure { recoverFromVoiceError("vosk-command", it) } },
                        onError = { err ->
                            runCatching { sendStatus("error:$err") }
                            runCatching { startSttFallback() }
                        },
                        onStatus = { st -> runCatching { sendStatus(st) } }
                    )
                    // Assigned before start(), so callbacks fired during startup already see the
                    // engine.
                    vosk = engine
                    engine.start(modelDir.absolutePath)
                    sendStatus("vosk-wake")
                }
            } catch (e: Exception) {
                launch(Dispatchers.Main) {
                    sendStatus("error:Vosk ${e.message}")
                    startSttFallback()
                }
            }
        }
    }

    /**
     * Releases any Vosk engine and replaces the recognizer, so only one engine holds the
     * microphone.
     */
    private fun startSttFallback() {
        engineMode = "stt"
        vosk?.release(); vosk = null
        recognizer?.destroy()
        recognizer = SpeechRecognizerHelper(
            context = this@AxeVoiceService,
            onPartial = { partial ->
                runCatching {
                    sendTranscript(partial, partial = true)
                    // A partial result can trigger the wake path before the final result arrives.
                    maybeHotwordFromPartial(partial)
                }.onFailure { recoverFromVoiceError("stt-partial", it) }
            },
            onFinal = { text ->
                runCatching {
                    sendTranscript(text, partial = false)
                    // handleUtterance checks for the wake word itself, so final results without
                    // one are ignored.
                    handleUtterance(text, fromUi = false)
                }.onFailure { recoverFromVoiceError("stt-result", it) }
            },
            onError = { err ->
                runCatching {
                    if (!switchingToCommand) sendStatus("error:$err")
                    // A failed command listen resets the wake state, tells the user, and goes back
                    // to one-shot wake listening.
                    if (commandListeningActive && !processing) {
                        commandListeningActive = false
                        awaitingCommand = false
                        commandMode = false
                        sendReply("Не расслышал команду. Позовите меня ещё раз.")
                        recognizer?.startListening(oneShot = true, commandMode = false)
                    }
                }
            },
            listening = { runCatching { sendStatus(if (awaitingCommand) "awaiting" else "listening") } }
        )
        // commandMode is false after a pipeline reset, so a fresh start always listens for the
        // wake word.
        recognizer?.startListening(oneShot = true, commandMode = commandMode)
        sendStatus("listening")
    }

    /**
     * The load is cancelled first, so a pending model load cannot assign vosk after the engine has
     * been cleared. Release errors are swallowed, so the cleanup always finishes.
     */
    private fun stopEngines() { voskLoad?.cancel(); try { vosk?.release() } catch (_: Exception) {}; vosk = null
        try { recognizer?.destroy() } catch (_: Exception) {}; recognizer = null }

    /**
     * Repeated wake events are ignored while processing or already waiting. Wake listening pauses
     * while "Слушаю" is spoken, and command mode, with 8500L, starts only in the TTS completion
     * callback.
     */
    private fun onVoskWake() {
        if (processing || awaitingCommand) return
        awaitingCommand = true
        sendStatus("wake")
        if (prefs.current().confirmWakeWithBeep) {
            try { tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 120) } catch (_: Exception) {}
        }
        vosk?.pauseListening()
        tts.speak("Слушаю") {
            runCatching {
                vosk?.enterCommandMode(8500L)
                sendStatus("vosk-command")
            }.onFailure { recoverFromVoiceError("tts-done", it) }
        }
    }

    /**
     * Blank input returns to wake listening. Text that is only the wake word re-enters command
     * mode. Anything else is run as a command.
     */
    private fun onVoskCommand(text: String) {
        if (processing) return
        val clean = text.trim()
        if (clean.isBlank()) {
            awaitingCommand = false
            vosk?.resumeWake()
            sendStatus("vosk-wake")
            return
        }
        if (WakeWordDetector.containsWakeWord(clean, sensitivity()) &&
            WakeWordDetector.stripWakeWord(clean, sensitivity()).isBlank()) {
            runCatching {
                vosk?.enterCommandMode(8500L)
                sendStatus("vosk-command")
            }.onFailure { recoverFromVoiceError("vosk-repeat-wake", it) }
            return
        }
        sendTranscript(clean, partial = false)
        handleUtterance(clean, fromUi = false, fromVosk = true)
    }

    private fun sensitivity(): Int = prefs.current().wakeSensitivity

    /**
     * Looks for a wake word only while idle and not already waiting for a command.
     */
    private fun maybeHotwordFromPartial(partial: String) {
        if (processing) return
        if (!awaitingCommand && CommandParser.containsWakeWord(partial, sensitivity())) {
            onSttWakeDetected(partial)
        }
    }

    /**
     * If the partial result holds more than the wake word, the method returns and waits for the
     * final result to carry the command. If it is only the wake word, the recognizer is stopped,
     * the prompt is spoken, and continuous command listening starts afterwards.
     */
    private fun onSttWakeDetected(partial: String) {
        if (switchingToCommand || commandListeningActive) return
        awaitingCommand = true; commandMode = true
        sendStatus("wake")
        if (prefs.current().confirmWakeWithBeep) {
            try { tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 120) } catch (_: Exception) {}
        }
        val onlyWake = CommandParser.stripWakeWord(partial, sensitivity()).isBlank()
        if (!onlyWake) return
        // Set before stop(), so the error that stop may raise is neither reported nor treated as a
        // missed command.
        switchingToCommand = true
        recognizer?.stop()
        tts.speak("Слушаю") {
            runCatching {
                switchingToCommand = false; commandListeningActive = true
                recognizer?.startListening(oneShot = false, commandMode = true)
                sendStatus("awaiting")
            }.onFailure { recoverFromVoiceError("stt-command-start", it) }
        }
    }

    /**
     * Accepts an utterance only when it carries or follows a wake word. It derives the command
     * text, blocks other input, and runs parse and execute in a coroutine, then speaks the reply
     * and resumes the active engine.
     */
    private fun handleUtterance(text: String, fromUi: Boolean,
                                fromVosk: Boolean = false) {
        if (processing) return
        val sens = sensitivity()
        // UI text, Vosk command text and speech that follows a wake all count as woken; other
        // speech must contain the wake word.
        val hasWake = fromVosk || fromUi || awaitingCommand ||
            CommandParser.containsWakeWord(text, sens)
        if (!hasWake) return

        // UI text is used as is. Vosk text loses its wake word but falls back to the full text if
        // nothing is left. Recognizer text that is only the wake word starts command listening
        // instead.
        val commandHead = if (fromUi) text
            else if (fromVosk) {
                CommandParser.stripWakeWord(text, sens).ifBlank { text }
            } else {
                val stripped = CommandParser.stripWakeWord(text, sens)
                if (stripped.isBlank()) { onSttWakeDetected(text); return }
                stripped
            }

        // All flags are cleared and both engines paused before the coroutine starts, so callbacks
        // arriving meanwhile are dropped.
        processing = true
        awaitingCommand = false; commandMode = false
        switchingToCommand = false; commandListeningActive = false
        sendStatus("processing")
        vosk?.pauseListening()
        recognizer?.stop()

        scope.launch {
            try {
                // Recognizer text had its wake word stripped, so "акс " is prepended again before
                // parsing; UI and Vosk text are parsed unchanged.
                val normalizedForParser = if (fromUi || fromVosk) commandHead else "акс $commandHead"
                val command = CommandParser.parse(normalizedForParser, sens)
                // Runs on IO; an exception becomes a failed CommandResult carrying the message, so
                // a reply is always produced.
                val result = withContext(Dispatchers.IO) {
                    try { executor.execute(command, rawText = text) }
                    catch (t: Throwable) { CommandResult("Ошибка выполнения: ${t.message ?: "неизвестно"}", false) }
                }
                // For a stop command, the reply is fully spoken before the service stops itself.
                if (command is AxeCommand.StopListening) {
                    runCatching { tts.speakAndWait(result.spokenReply) }
                    sendReply(result.spokenReply)
                    stopSelfSafely()
                    processing = false
                    runCatching {
                        if (engineMode == "vosk" && vosk != null) { vosk?.resumeWake(); sendStatus("vosk-wake") }
                        else { sendStatus("listening"); recognizer?.startListening(oneShot = true, commandMode = false) }
                    }
                    return@launch
                }
                // The reply is broadcast before speech starts. processing stays true until
                // speakAndWait returns, so speech heard during playback is ignored.
                sendReply(result.spokenReply)
                if (result.shareCsv) sendBroadcast(Intent(ACTION_SHARE_CSV).setPackage(packageName))
                runCatching { tts.speakAndWait(result.spokenReply) }
                processing = false
                runCatching {
                    if (engineMode == "vosk" && vosk != null) { vosk?.resumeWake(); sendStatus("vosk-wake") }
                    else { sendStatus("listening"); recognizer?.startListening(oneShot = true, commandMode = false) }
                }
            } catch (t: Throwable) {
                // The finally block clears processing and resumes listening even if the broadcasts
                // throw.
                try {
                    sendStatus("error:${t.message ?: "crash"}")
                    sendReply("Произошла ошибка, но я продолжаю работать.")
                } finally {
                    processing = false
                    runCatching {
                        if (engineMode == "vosk" && vosk != null) { vosk?.resumeWake(); sendStatus("vosk-wake") }
                        else { sendStatus("listening"); recognizer?.startListening(oneShot = true, commandMode = false) }
                    }
                }
            }
        }
    }

    /**
     * Releases the engines before leaving the foreground and stopping.
     */
    private fun stopSelfSafely() {
        stopEngines()
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }

    /**
     * Logs the error, clears every flag, and resumes whichever engine is active without rebuilding
     * it; each step is guarded, so recovery itself cannot throw.
     */
    private fun recoverFromVoiceError(where: String, throwable: Throwable) {
        CrashReporter.recordSoftError(this, where, throwable)
        runCatching { sendStatus("error:$where:${throwable.message ?: "сбой"}") }
        processing = false; awaitingCommand = false; commandMode = false
        switchingToCommand = false; commandListeningActive = false
        runCatching { sendReply("Произошла ошибка, но я продолжаю работать.") }
        runCatching {
            if (engineMode == "vosk" && vosk != null) vosk?.resumeWake()
            else recognizer?.startListening(oneShot = true, commandMode = false)
        }
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(PowerManager::class.java)
        // Not reference counted, so one release frees it. The timeout is 4 × 60 × 60 × 1000 =
        // 14,400,000 ms, which is four hours.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AxeAssistant:VoiceWakeLock")
            .apply { setReferenceCounted(false); acquire(4 * 60 * 60 * 1000L) }
    }

    private fun releaseWakeLock() { if (wakeLock?.isHeld == true) wakeLock?.release(); wakeLock = null }

    /**
     * setPackage limits these broadcasts to receivers in this app.
     */
    private fun sendStatus(status: String) {
        sendBroadcast(Intent(ACTION_STATUS).setPackage(packageName).putExtra(EXTRA_STATUS, status))
    }
    private fun sendTranscript(text: String, partial: Boolean) {
        sendBroadcast(Intent(ACTION_TRANSCRIPT).setPackage(packageName)
            .putExtra(EXTRA_TEXT, text).putExtra(EXTRA_PARTIAL, partial))
    }
    private fun sendReply(text: String) {
        sendBroadcast(Intent(ACTION_REPLY).setPackage(packageName).putExtra(EXTRA_TEXT, text))
    }

    companion object {
        const val ACTION_START = "ru.melrivan.assistant.action.START_VOICE"
        const val ACTION_STOP = "ru.melrivan.assistant.action.STOP_VOICE"
        const val ACTION_PROCESS_TEXT = "ru.melrivan.assistant.action.PROCESS_TEXT"
        const val ACTION_RELOAD_TTS = "ru.melrivan.assistant.action.RELOAD_TTS"
        const val ACTION_RESTART_ENGINE = "ru.melrivan.assistant.action.RESTART_ENGINE"
        const val EXTRA_TEXT = "text"
        const val ACTION_TRANSCRIPT = "ru.melrivan.assistant.TRANSCRIPT"
        const val ACTION_REPLY = "ru.melrivan.assistant.REPLY"
        const val ACTION_STATUS = "ru.melrivan.assistant.STATUS"
        const val ACTION_SHARE_CSV = "ru.melrivan.assistant.SHARE_CSV"
        const val EXTRA_STATUS = "status"
        const val EXTRA_PARTIAL = "partial"
        const val NOTIFICATION_ID = 1001
        /**
         * Set in onCreate and cleared in onDestroy; the helpers below read it to decide whether to
         * start the service first.
         */
        @Volatile var isRunning: Boolean = false; private set

        /**
         * Falls back to startService if startForegroundService throws.
         */
        fun start(context: Context) {
            val intent = Intent(context, AxeVoiceService::class.java).setAction(ACTION_START)
            try { context.startForegroundService(intent) }
            catch (t: Throwable) { runCatching { context.startService(intent) } }
        }
        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, AxeVoiceService::class.java)) }
        }
        /**
         * When the service is not running, a start intent is sent first, and both intents then
         * reach onStartCommand in order.
         */
        fun processText(context: Context, text: String) {
            if (!isRunning) start(context)
            val intent = Intent(context, AxeVoiceService::class.java)
                .setAction(ACTION_PROCESS_TEXT).putExtra(EXTRA_TEXT, text)
            try { context.startForegroundService(intent) }
            catch (t: Throwable) { runCatching { context.startService(intent) } }
        }
        /**
         * Does nothing when the service is not running, since TTS is created with its current
         * settings in onCreate.
         */
        fun reloadTts(context: Context) {
            if (!isRunning) return
            context.startService(Intent(context, AxeVoiceService::class.java).setAction(ACTION_RELOAD_TTS))
        }
        /**
         * When the service is not running, a plain start is enough, because onCreate builds the
         * engine.
         */
        fun restartEngine(context: Context) {
            if (!isRunning) { start(context); return }
            context.startService(Intent(context, AxeVoiceService::class.java).setAction(ACTION_RESTART_ENGINE))
        }
    }
}
