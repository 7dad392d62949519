/*
 * Backs the main screen by exposing repository lists, settings, voice, update, license and message
 * state as StateFlows, and by turning UI actions into repository, scheduler, service and network
 * calls. Long work runs in viewModelScope coroutines that copy-update a private MutableStateFlow
 * when done, so the screen only ever reads state. The single message flow carries both user-facing
 * text and marker strings such as "INSTALL_UPDATE_APK" and "CSV_SHARE", which an observer has to
 * tell apart and then clear with consumeMessage. The startup checks run once from init, and the
 * text-to-speech instance created here lives until onCleared.
 */
package ru.melrivan.assistant.ui

import android.app.Application
import android.content.Intent
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import ru.melrivan.assistant.AxeApp
import ru.melrivan.assistant.alarm.AlarmRingingService
import ru.melrivan.assistant.alarm.AlarmScheduler
import ru.melrivan.assistant.data.AlarmEntity
import ru.melrivan.assistant.data.CommandLogEntity
import ru.melrivan.assistant.data.CustomerEntity
import ru.melrivan.assistant.data.NoteEntity
import ru.melrivan.assistant.data.ProjectEntity
import ru.melrivan.assistant.export.CustomerCsvExporter
import ru.melrivan.assistant.license.LicenseCheckResult
import ru.melrivan.assistant.license.LicenseClient
import ru.melrivan.assistant.settings.AxePreferences
import ru.melrivan.assistant.settings.AxeSettings
import ru.melrivan.assistant.support.SupportReportResult
import ru.melrivan.assistant.support.SupportReporter
import ru.melrivan.assistant.update.AppUpdateChecker
import ru.melrivan.assistant.update.UpdateCheckResult
import ru.melrivan.assistant.update.UpdateDownloadResult
import ru.melrivan.assistant.util.CrashReporter
import ru.melrivan.assistant.util.DateTimeRu
import ru.melrivan.assistant.voice.AxeTts
import ru.melrivan.assistant.voice.AxeVoiceService
import ru.melrivan.assistant.voice.CommandExecutor
import ru.melrivan.assistant.voice.CommandParser
import ru.melrivan.assistant.voice.CommandResult
import ru.melrivan.assistant.voice.TtsVoiceOption
import ru.melrivan.assistant.voice.VoskModelManager

/**
 * Owns its own AxeTts instance for previews and typed commands, separate from the one inside the
 * voice service, which is why every settings change reloads both.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AxeApp.instance.repository
    private val scheduler = AlarmScheduler(app)
    internal val executor = CommandExecutor(app)
    private val preferences = AxePreferences.get(app)
    private val previewTts = AxeTts(app)

    /**
     * WhileSubscribed(5_000) keeps the database query alive for five seconds after the last
     * collector leaves, so a quick configuration change does not restart it; until the first
     * emission, collectors see an empty list.
     */
    val alarms: StateFlow<List<AlarmEntity>> = repo.alarms.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val projects: StateFlow<List<ProjectEntity>> = repo.projects.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val customers: StateFlow<List<CustomerEntity>> = repo.customers.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val notes: StateFlow<List<NoteEntity>> = repo.notes.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val logs: StateFlow<List<CommandLogEntity>> = repo.commandLog.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val settings: StateFlow<AxeSettings> = preferences.settings

    /**
     * Seeded from the service's static flag so a recreated view model shows the correct running
     * state before any status callback arrives.
     */
    private val _voice = MutableStateFlow(UiVoiceState(running = AxeVoiceService.isRunning))
    val voice: StateFlow<UiVoiceState> = _voice.asStateFlow()

    private val _voices = MutableStateFlow<List<TtsVoiceOption>>(emptyList())
    val voices: StateFlow<List<TtsVoiceOption>> = _voices.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _update = MutableStateFlow(UiUpdateState())
    val update: StateFlow<UiUpdateState> = _update.asStateFlow()


    private val _license = MutableStateFlow(UiLicenseState())
    val license: StateFlow<UiLicenseState> = _license.asStateFlow()

    val voskState: StateFlow<VoskModelManager.State> = VoskModelManager.state

    /**
     * Voices are filled in only once the engine reports ready, because listing them earlier may
     * return nothing; both checks pass silent = true so startup shows no messages unless something
     * is actually available.
     */
    init {
        refreshCrashInfo()
        previewTts.whenReady { _voices.value = previewTts.listVoiceOptions() }
        VoskModelManager.refresh(app)
        checkForUpdates(silent = true)
        checkLicense(silent = true)
    }

    /**
     * Reads the package info of this app and formats it as name plus long version code, for
     * example "1.4 (27)".
     */
    fun getInstalledVersionLabel(): String =
        getApplication<Application>().run { packageManager.getPackageInfo(packageName, 0) }
            .let { "${it.versionName} (${PackageInfoCompat.getLongVersionCode(it)})" }

    /**
     * The loading flag makes repeated taps a no-op while a check is in flight. With silent set, an
     * earlier error is kept during loading and no message is posted.
     */
    fun checkLicense(silent: Boolean = false) {
        if (_license.value.loading) return
        viewModelScope.launch {
            _license.value = _license.value.copy(loading = true, error = if (silent) _license.value.error else null)
            when (val result = LicenseClient.check(getApplication())) {
                is LicenseCheckResult.Ok -> {
                    // Builds a fresh state from the status alone, so every field not passed,
                    // loading included, goes back to its default.
                    _license.value = UiLicenseState(status = result.status)
                    if (!silent && !result.status.allowed) {
                        _message.value = result.status.access?.title
                            ?: "Нужна подписка на площадке Opora Apps"
                    }
                }
                is LicenseCheckResult.Error -> {
                    // Keeps the last known status on failure so a network error does not revoke
                    // access that was already shown.
                    _license.value = UiLicenseState(
                        status = _license.value.status,
                        error = if (silent) null else result.message
                    )
                    if (!silent) _message.value = "Подписка: ${result.message}"
                }
            }
        }
    }


    fun checkForUpdates(silent: Boolean = false) {
        // Refuses to start a check while a check or a download is running, so the available info
        // cannot change under an active download.
        if (_update.value.checking || _update.value.downloading) return
        viewModelScope.launch {
            _update.value = _update.value.copy(
                checking = true,
                statusText = if (silent) null else "Проверяю обновления…",
                error = null
            )
            when (val result = AppUpdateChecker.checkForUpdate()) {
                is UpdateCheckResult.Available -> {
                    // Opening the dialog here happens even on a silent startup check, which is how
                    // a new version is announced without a message.
                    _update.value = _update.value.copy(
                        checking = false,
                        available = result.info,
                        statusText = "Доступна версия ${result.info.versionName}",
                        error = null,
                        dialogVisible = true
                    )
                }
                UpdateCheckResult.UpToDate -> {
                    _update.value = _update.value.copy(
                        checking = false,
                        available = null,
                        statusText = if (silent) null else "У вас актуальная версия",
                        error = null,
                        dialogVisible = false
                    )
                    if (!silent) _message.value = "У вас актуальная версия ${getInstalledVersionLabel()}"
                }
                is UpdateCheckResult.Error -> {
                    _update.value = _update.value.copy(
                        checking = false,
                        statusText = null,
                        error = if (silent) null else result.message
                    )
                    if (!silent) _message.value = "Обновления: ${result.message}"
                }
            }
        }
    }

    fun dismissUpdateDialog() {
        // A forced update keeps the dialog open; only optional updates can be dismissed.
        if (_update.value.available?.forceUpdate == true) return
        _update.value = _update.value.copy(dialogVisible = false)
    }

    fun downloadAndPrepareUpdate() {
        // Works from the update info cached by the last check; without a prior Available result
        // this does nothing.
        val info = _update.value.available ?: return
        if (_update.value.downloading) return
        viewModelScope.launch {
            _update.value = _update.value.copy(
                downloading = true,
                downloadProgress = 0f,
                statusText = "Скачиваю обновление…",
                error = null
            )
            when (val result = AppUpdateChecker.downloadApk(
                getApplication(),
                info
            ) { downloaded, total ->
                val progress = if (total > 0L) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f
                _update.value = _update.value.copy(downloadProgress = progress)
            }) {
                is UpdateDownloadResult.Success -> {
                    _update.value = _update.value.copy(
                        downloading = false,
                        downloadProgress = 1f,
                        downloadedApk = result.apkFile,
                        statusText = "Готово к установке",
                        dialogVisible = true
                    )
                    // The marker asks the screen to start installation; it then takes the file
                    // through consumeDownloadedApk.
                    _message.value = "INSTALL_UPDATE_APK"
                }
                is UpdateDownloadResult.Error -> {
                    _update.value = _update.value.copy(
                        downloading = false,
                        statusText = null,
                        error = result.message,
                        dialogVisible = true
                    )
                    _message.value = "Ошибка загрузки: ${result.message}"
                }
            }
        }
    }

    /**
     * One-shot handoff: the file reference is cleared on read, so a second call returns null and
     * installation is not triggered twice.
     */
    fun consumeDownloadedApk(): File? {
        val apk = _update.value.downloadedApk
        _update.value = _update.value.copy(downloadedApk = null)
        return apk
    }

    /**
     * Any failure from ensureModel is turned into a message instead of escaping the coroutine. A
     * running voice service is restarted so it picks up the new model.
     */
    fun downloadVoskModel() {
        viewModelScope.launch {
            try {
                VoskModelManager.ensureModel(getApplication())
                _message.value = "Vosk-модель готова. Можно включать прослушивание."
                if (AxeVoiceService.isRunning) {
                    AxeVoiceService.restartEngine(getApplication())
                }
            } catch (e: Exception) {
                _message.value = "Ошибка загрузки Vosk: ${e.message}"
            }
        }
    }

    /**
     * Restarts a running voice service so it stops using the deleted model files.
     */
    fun deleteVoskModel() {
        VoskModelManager.deleteModel(getApplication())
        if (AxeVoiceService.isRunning) {
            AxeVoiceService.restartEngine(getApplication())
        }
    }

    /**
     * Every status string other than "stopped" counts as running, so "starting" or an error status
     * still reports true.
     */
    fun onServiceStatus(status: String) {
        refreshCrashInfo()
        _voice.value = _voice.value.copy(status = status, running = status != "stopped")
    }

    fun refreshCrashInfo() {
        val context = getApplication<Application>()
        _voice.value = _voice.value.copy(
            lastCrash = CrashReporter.lastCrash(context),
            lastSoftError = CrashReporter.lastSoftError(context)
        )
    }

    /**
     * Clears the stored crash data first, then re-reads it so the state reflects the cleared
     * store, and resets the support text.
     */
    fun clearCrashInfo() {
        CrashReporter.clear(getApplication())
        refreshCrashInfo()
        _voice.value = _voice.value.copy(supportMessage = "")
    }

    fun sendErrorToSupport(userMessage: String = "") {
        // The sendingError flag prevents a second report while one is in flight; the result,
        // success with its report ID or the error text, replaces the progress text.
        if (_voice.value.sendingError) return
        viewModelScope.launch {
            _voice.value = _voice.value.copy(sendingError = true, supportMessage = "Отправляю ошибку…")
            when (val result = SupportReporter.sendLastError(getApplication(), userMessage)) {
                is SupportReportResult.Success -> _voice.value = _voice.value.copy(
                    sendingError = false,
                    supportMessage = "Ошибка отправлена в поддержку. ID: ${result.reportId}"
                )
                is SupportReportResult.Error -> _voice.value = _voice.value.copy(
                    sendingError = false,
                    supportMessage = "Не удалось отправить: ${result.message}"
                )
            }
        }
    }

    fun onTranscript(text: String) {
        _voice.value = _voice.value.copy(transcript = text)
    }

    fun onReply(text: String) {
        _voice.value = _voice.value.copy(lastReply = text)
    }

    fun startVoice() {
        AxeVoiceService.start(getApplication())
        _voice.value = _voice.value.copy(running = true, status = "starting")
    }

    /**
     * Stopping voice also silences any ringing alarm and any preview speech; stopAllServices below
     * does the same steps.
     */
    fun stopVoice() {
        AxeVoiceService.stop(getApplication())
        AlarmRingingService.stop(getApplication())
        previewTts.stop()
        _voice.value = _voice.value.copy(running = false, status = "stopped")
    }

    fun stopAllServices() {
        AxeVoiceService.stop(getApplication())
        AlarmRingingService.stop(getApplication())
        previewTts.stop()
        _voice.value = _voice.value.copy(running = false, status = "stopped")
    }

    /**
     * Blank input is ignored. Parsing runs on the caller's dispatcher and execution on IO. An
     * exception from execute becomes a CommandResult with handled = false, so the reply is still
     * shown and spoken; the outer catch records errors from parsing or later steps as the reply.
     */
    fun runTextCommand(text: String) {
        if (text.isBlank()) return
        viewModelScope.launch {
            try {
                val parsed = CommandParser.parse(text)
                val result = withContext(Dispatchers.IO) {
                    try {
                        executor.execute(parsed, text)
                    } catch (e: Throwable) {
                        CommandResult("Ошибка: ${e.message ?: "неизвестно"}", handled = false)
                    }
                }
                _voice.value = _voice.value.copy(transcript = text, lastReply = result.spokenReply)
                // Commands that request a CSV export take the share path and are not spoken aloud.
                if (result.shareCsv) {
                    exportCustomersInternal()
                } else {
                    try {
                        previewTts.speak(result.spokenReply)
                    } catch (e: Throwable) {
                        // Speech failures do not affect the command result
                    }
                }
            } catch (e: Throwable) {
                _voice.value = _voice.value.copy(
                    transcript = text,
                    lastReply = "Ошибка: ${e.message ?: "сбой команды"}"
                )
            }
        }
    }

    fun exportCustomers() {
        viewModelScope.launch {
            exportCustomersInternal()
        }
    }

    /**
     * Reads the cached customers value, which stays the initial empty list until the flow has been
     * collected at least once; an empty list yields a message and null instead of an intent.
     */
    fun buildShareCustomersIntent(): Intent? {
        val list = customers.value
        if (list.isEmpty()) {
            _message.value = "База клиентов пуста"
            return null
        }
        return CustomerCsvExporter.shareIntent(getApplication(), list)
    }

    /**
     * Queries the repository directly instead of the cached flow. When customers exist, it posts
     * the "CSV_SHARE" marker so the screen builds the share intent, and reports the count, e.g.
     * "Экспорт 3 клиентов".
     */
    private suspend fun exportCustomersInternal() {
        val list = repo.getCustomersOnce()
        if (list.isEmpty()) {
            _message.value = "База клиентов пуста"
            _voice.value = _voice.value.copy(lastReply = "База клиентов пуста")
            return
        }
        _message.value = "CSV_SHARE"
        _voice.value = _voice.value.copy(lastReply = "Экспорт ${list.size} клиентов")
    }

    fun consumeMessage() {
        _message.value = null
    }

    /**
     * Compares snapshots taken before and after the update to decide the follow-up work. Both
     * speech engines are always reloaded. The recognition engine is restarted only when a
     * wake-word or offline-recognition flag changed and the service is running. A chosen voice
     * name is cleared whenever the natural-voice preference flips, followed by a second reload.
     */
    fun updateSettings(transform: (AxeSettings) -> AxeSettings) {
        val before = preferences.current()
        preferences.update(transform)
        val after = preferences.current()
        previewTts.reloadSettings()
        AxeVoiceService.reloadTts(getApplication())
        _voices.value = previewTts.listVoiceOptions()
        if (before.useVoskWake != after.useVoskWake || before.preferOfflineStt != after.preferOfflineStt) {
            if (AxeVoiceService.isRunning) AxeVoiceService.restartEngine(getApplication())
        }
        if (before.preferNaturalTts != after.preferNaturalTts && after.ttsVoiceName.isNotBlank()) {
            preferences.update { it.copy(ttsVoiceName = "") }
            previewTts.reloadSettings()
            AxeVoiceService.reloadTts(getApplication())
            _voices.value = previewTts.listVoiceOptions()
        }
    }

    /**
     * Applies the voice to the preview engine at once, persists the name, then tells the service
     * to reload from the stored settings.
     */
    fun selectVoice(name: String) {
        previewTts.setVoiceByName(name)
        preferences.update { it.copy(ttsVoiceName = name) }
        AxeVoiceService.reloadTts(getApplication())
    }

    /**
     * Reloads settings before speaking so the preview uses the latest stored voice options.
     */
    fun previewVoice(sample: String = "Привет, я Акс. Готов помочь с будильниками и проектами.") {
        previewTts.reloadSettings()
        previewTts.speak(
            sample
        )
    }

    /**
     * A blank title is replaced with a default label so the settings never show an empty melody
     * name.
     */
    fun setAlarmMelody(uri: String, title: String) {
        preferences.update {
            it.copy(
                alarmRingtoneUri = uri,
                alarmRingtoneTitle = title.ifBlank { "Выбранная мелодия" }
            )
        }
    }

    fun previewAlarm() {
        AlarmRingingService.preview(getApplication())
    }

    fun stopAlarmPreview() {
        AlarmRingingService.stop(getApplication())
    }

    /**
     * Runs on IO because it writes to the database. The trigger time is now plus 20,000 ms, e.g.
     * 1,000,000 becomes 1,020,000. The stored row ID is handed to the scheduler, and the result is
     * posted on Main. A false result from the scheduler selects the message asking to allow exact
     * alarms.
     */
    fun scheduleTestAlarm() {
        viewModelScope.launch(Dispatchers.IO) {
            val triggerAt = System.currentTimeMillis() + 20_000L
            val id = repo.addAlarm(triggerAt, "Проверка будильника")
            val scheduled = scheduler.schedule(id, triggerAt, "Проверка будильника")
            withContext(Dispatchers.Main) {
                _message.value = if (scheduled) {
                    "Тестовый будильник сработает через 20 секунд. Заблокируйте экран."
                } else {
                    "Сначала разрешите точные будильники в системных настройках."
                }
            }
        }
    }

    /**
     * Sets the list right away and again once the engine is ready, so both an already-initialised
     * engine and a late one end up filling the list.
     */
    fun refreshVoices() {
        previewTts.whenReady {
            _voices.value = previewTts.listVoiceOptions()
        }
        _voices.value = previewTts.listVoiceOptions()
    }

    /**
     * Cancels the system alarm before deleting the row, so no scheduled trigger is left pointing
     * at a missing alarm.
     */
    fun deleteAlarm(id: Long) {
        viewModelScope.launch {
            scheduler.cancel(id)
            repo.deleteAlarm(id)
        }
    }

    fun deleteProject(id: Long) {
        viewModelScope.launch { repo.deleteProject(id) }
    }

    /**
     * Blank text is rejected before launching, and the confirmation message is posted only after
     * the repository call returns.
     */
    fun addProjectInfo(id: Long, info: String) {
        if (info.isBlank()) return
        viewModelScope.launch {
            repo.appendProjectInfo(id, info)
            _message.value = "Информация добавлена в проект"
        }
    }

    fun addProjectAttachment(id: Long, uri: String) {
        if (uri.isBlank()) return
        viewModelScope.launch {
            repo.addProjectAttachment(id, uri)
            _message.value = "Фото добавлено в проект"
        }
    }

    fun removeProjectAttachment(id: Long, uri: String) {
        viewModelScope.launch { repo.removeProjectAttachment(id, uri) }
    }

    /**
     * A null result from extractPhone stops the save with a message. Otherwise the extracted
     * value, not the raw input, is stored, with name and note trimmed.
     */
    fun saveCustomer(name: String, phone: String, note: String) {
        val digits = DateTimeRu.extractPhone(phone)
        if (digits == null) {
            _message.value = "Проверьте номер телефона: нужно 10 или 11 цифр"
            return
        }
        viewModelScope.launch {
            repo.addCustomer(digits, name.trim(), note.trim())
            _message.value = "Контакт сохранён"
        }
    }

    fun deleteCustomer(id: Long) {
        viewModelScope.launch { repo.deleteCustomer(id) }
    }

    fun deleteNote(id: Long) {
        viewModelScope.launch { repo.deleteNote(id) }
    }

    /**
     * Releases the text-to-speech engine owned here; the voice service's engine is left running.
     */
    override fun onCleared() {
        previewTts.shutdown()
        super.onCleared()
    }
}
