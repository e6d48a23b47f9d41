/*
 * Hosts the app's single activity, plus small shared helpers for tabs, Cyrillic detection,
 * greetings and night mode. onCreate installs crash capture, the poster image cache and the
 * AppState, then wires the update callbacks that the activity serves. An APK is downloaded to the
 * cache and then either streamed into a PackageInstaller session, whose result comes back as a
 * broadcast, or handed to the system installer through a FileProvider URI. Lifecycle methods track
 * whether the activity is on screen, which gates refresh-rate tuning and decides between asking
 * for notification permission and posting an update notification. Lifecycle and input overrides
 * check that appState is initialized before using it.
 */
package app.elnelio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 60 × 60,000 = 3,600,000 ms, one hour.
 */
const val CATALOG_TTL_MS = 60 * 60_000L // 60 мин

/** Индекс вкладки для экрана; null для WELCOME/MATCH (у них вкладки нет). */
fun tabIndexOf(screen: Screen): Int? = when (screen) {
    // The when has no else branch, so adding a Screen value will not compile until it is mapped
    // here.
    Screen.QUIZ  -> 0
    Screen.DECK  -> 1
    Screen.SHELF -> 2
    Screen.STATS -> 3
    Screen.WELCOME, Screen.MATCH -> null
}

/** Есть ли в строке кириллица (U+0400..U+04FF). */
internal fun String.hasCyrillic(): Boolean = any { it.code in 0x0400..0x04FF }

/**
 * Приветствие по местному часу устройства: доброе утро — [05:00,11:00), день —
 * [11:00,18:00), вечер — [18:00,23:00), иначе (ночь) — доброй ночи.
 */
fun greetingForHour(hour: Int): String = when (hour) {
    in 5..10 -> "Доброе утро"
    in 11..17 -> "Добрый день"
    in 18..22 -> "Добрый вечер"
    else -> "Доброй ночи"
}

/** Ночной режим сейчас: ON → true; OFF → false; иначе — по часу 21:00–07:00. */
fun Prefs.isNightNow(): Boolean = when (nightMode) {
    "ON" -> true
    "OFF" -> false
    else -> { val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY); h >= 21 || h < 7 }
}

/**
 * The download file, its job and the status receiver are kept as fields so that the download, the
 * install session, the status broadcast and the cleanup all refer to the same objects.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate; overrides that could run around setup guard their use with
     * isInitialized.
     */
    lateinit var appState: AppState
    /**
     * Highest refresh rate the display supports, computed once in onCreate, or 0 when it cannot be
     * read; AdaptiveRefreshController keys its loop on it.
     */
    private var displayMaxRefreshRate = 0f
    /**
     * Current APK download; a new install request cancels it before starting another.
     */
    private var updateJob: Job? = null
    /**
     * Remembered so the SUCCESS status can delete the APK and the legacy path can open it in the
     * installer.
     */
    private var updateDownloadFile: File? = null
    private var updateReceiver: BroadcastReceiver? = null
    // Частоту экрана подбираем только пока приложение на экране —
    // в фоне окно не трогаем.
    private var activityResumed = false
    /**
     * Version code of the update notification this instance has posted; 0 means none.
     */
    private var notifiedUpdateCode = 0

    /**
     * Scans supportedModes for the highest refreshRate; for example, modes at 60, 120 and 90 Hz
     * give 120. Below API 23, or with no modes, it falls back to the display's current rate; a
     * missing display or any exception gives 0.
     */
    private fun computeDisplayMaxRefreshRate(): Float {
        return try {
            // display on API 30+, the deprecated defaultDisplay before that.
            val disp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else @Suppress("DEPRECATION") windowManager.defaultDisplay
            // Максимум среди всех поддерживаемых режимов; если режимов нет —
            // текущая частота дисплея.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && disp != null) {
                val modes = disp.supportedModes
                if (modes != null && modes.isNotEmpty()) {
                    var m = modes[0].refreshRate
                    for (i in 1..modes.lastIndex) m = max(m, modes[i].refreshRate)
                    return m
                }
            }
            disp?.refreshRate ?: 0f
        } catch (e: Exception) {
            0f
        }
    }

    /**
     * Passes a preferred rate to the window, where 0 clears the preference and leaves the choice
     * to the system. API 35+ sets preferredRefreshRate, API 23–34 picks a display mode instead,
     * and below API 23 nothing happens; exceptions are swallowed.
     */
    private fun applyPreferredRefreshRate(rate: Float) {
        try {
            val lp = window.attributes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // Attributes are reassigned only when the value differs, so repeated calls with
                // the same rate leave the window alone.
                if (lp.preferredRefreshRate != rate) {
                    lp.preferredRefreshRate = rate
                    window.attributes = lp
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val disp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else @Suppress("DEPRECATION") windowManager.defaultDisplay
                val modes = disp?.supportedModes
                // Режим с тем же разрешением и ближайшей частотой; 0 — выбор системы.
                val targetId = if (disp != null && modes != null && !(rate <= 0f)) {
                    val currentMode = disp.mode
                    // Only modes at the current physical resolution qualify, so a rate change
                    // never switches resolution. With 60, 90 and 120 Hz available and rate 100, 90
                    // wins (distance 10 against 20); no match gives 0.
                    modes.filter {
                        it.physicalWidth == currentMode.physicalWidth &&
                            it.physicalHeight == currentMode.physicalHeight
                    }.minByOrNull { abs(it.refreshRate - rate) }?.modeId ?: 0
                } else 0
                if (lp.preferredDisplayModeId != targetId) {
                    lp.preferredDisplayModeId = targetId
                    window.attributes = lp
                }
            }
        } catch (_: Exception) { }
    }

    @Composable
    fun AdaptiveRefreshController(state: AppState) {
        // Read at composition; because it keys the LaunchedEffect, a changed value restarts the
        // loop.
        val maxR = displayMaxRefreshRate
        // Каждые 500 мс подбираем частоту экрана по движению и простою;
        // пока Activity не на экране — окно не трогаем.
        LaunchedEffect(maxR) {
            // NaN means nothing has been applied yet, and since NaN equals no number, the first
            // resumed tick always applies.
            var lastApplied = Float.NaN
            while (true) {
                // While paused the loop resets lastApplied to NaN instead of touching the window.
                // onPause and onStop have already set the window to 0, so after resume the desired
                // rate is applied again even if it equals the last one.
                lastApplied = if (activityResumed) {
                    // idle is the number of uptime milliseconds since
                    // state.lastInteractionUptimeMs, which feeds desiredRefreshRate together with
                    // the display maximum and the motion flag.
                    val idle = SystemClock.uptimeMillis() - state.lastInteractionUptimeMs
                    val desired = desiredRefreshRate(maxR, state.motionActive, idle)
                    if (desired != lastApplied) {
                        applyPreferredRefreshRate(desired)
                        desired
                    } else lastApplied
                } else if (!lastApplied.isNaN()) Float.NaN else lastApplied
                delay(500)
            }
        }
    }

    /**
     * Below API 26 there is no per-app install permission to check, so this is false there.
     */
    private fun installPermissionMissing(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()

    /**
     * Session-based install: it checks the install permission, downloads the APK into the cache on
     * the IO dispatcher while reporting progress, then streams it into a PackageInstaller session.
     * Without permission it only flags the unknown-sources prompt and returns.
     */
    private fun beginUpdateInstall(feed: UpdateFeed) {
        if (installPermissionMissing()) {
            appState.onUpdateInstallBlocked()
            appState.unknownSourcesPrompt = true
            return
        }
        val out = File(cacheDir, UPDATE_APK_NAME).also { updateDownloadFile = it }
        // Any earlier download is cancelled before the new one for the same file starts.
        updateJob?.cancel()
        updateJob = appState.scope.launch {
            val ok = withContext(Dispatchers.IO) {
                // A leftover file is removed first so the download starts from scratch; a failed
                // delete is ignored.
                try { if (out.exists()) out.delete() } catch (_: Exception) {}
                Api.downloadUpdateApk(feed.apkUrl, out) { tot, got -> appState.onUpdateProgress(tot, got) }
            }
            if (!ok) { appState.onUpdateDownloadFailed(); return@launch }
            appState.onUpdateDownloadDone()
            commitUpdateSession(out)
        }
    }

    /**
     * Creates a full-install session, copies the file into it with its exact length, syncs and
     * commits. The result arrives as an ACTION_UPDATE_INSTALL_STATUS broadcast, handled by the
     * receiver registered in onCreate. The session is closed on every path, and any exception is
     * reported through onUpdateSessionFailed.
     */
    private fun commitUpdateSession(out: File) {
        try {
            val installer = packageManager.packageInstaller
            val sessionId = installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
            )
            val session = installer.openSession(sessionId)
            try {
                // The declared size is out.length(); fsync makes the written bytes durable before
                // commit.
                session.openWrite("elnelio-update", 0, out.length()).use { sessionOut ->
                    out.inputStream().use { it.copyTo(sessionOut) }
                    session.fsync(sessionOut)
                }
                // setPackage limits the status broadcast to this app.
                val statusIntent = Intent(ACTION_UPDATE_INSTALL_STATUS).setPackage(packageName)
                // On API 31+ the PendingIntent must be mutable so the installer can add
                // EXTRA_STATUS and related extras.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                }
                // Using sessionId as the request code gives each session its own PendingIntent,
                // rather than FLAG_UPDATE_CURRENT overwriting an earlier one.
                val pi = PendingIntent.getBroadcast(this, sessionId, statusIntent, flags)
                session.commit(pi.intentSender)
            } finally {
                session.close()
            }
        } catch (_: Exception) {
            appState.onUpdateSessionFailed("Не удалось подготовить установку обновления.")
        }
    }

    private fun handleUpdateInstallStatus(intent: Intent) {
        // A missing status extra counts as STATUS_FAILURE.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (installerSessionOutcome(status)) {
            InstallerSessionOutcome.PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                appState.onUpdateUserActionLaunched()
                confirm?.let {
                    // A failed launch is reported as a session failure.
                    try { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {
                        appState.onUpdateSessionFailed("Не удалось открыть подтверждение установки.")
                    }
                }
            }
            InstallerSessionOutcome.SUCCESS -> {
                // Once installed, the downloaded APK is deleted.
                try { updateDownloadFile?.delete() } catch (_: Exception) {}
                appState.onUpdateInstalled()
            }
            InstallerSessionOutcome.FAILURE -> {
                val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                appState.onUpdateSessionFailed(
                    if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                        "Установка отменена."
                    } else {
                        detail.ifBlank { "Установка не удалась (код ошибки $status)." }
                    },
                )
            }
        }
    }

    /**
     * Legacy install: downloads the same cache file and opens it with the system package installer
     * through ACTION_VIEW. An existing non-empty file is reused without downloading again;
     * onCreate deletes that file at launch, so only a file written since then can be reused.
     */
    private fun beginLegacyUpdateInstall(feed: UpdateFeed) {
        if (installPermissionMissing()) {
            appState.onUpdateInstallBlocked()
            appState.unknownSourcesPrompt = true
            return
        }
        val out = File(cacheDir, UPDATE_APK_NAME).also { updateDownloadFile = it }
        // An empty file is not reused, so it triggers a fresh download.
        if (out.exists() && out.length() > 0L) {
            appState.dismissUpdate()
            openUpdateInstaller()
            return
        }
        updateJob?.cancel()
        updateJob = appState.scope.launch {
            val ok = withContext(Dispatchers.IO) {
                Api.downloadUpdateApk(feed.apkUrl, out) { tot, got -> appState.onUpdateProgress(tot, got) }
            }
            if (!ok) { appState.onUpdateDownloadFailed(); return@launch }
            appState.dismissUpdate()
            openUpdateInstaller()
        }
    }

    /**
     * Returns silently when no file was recorded or the file is gone. The authority string must
     * match the app's declared FileProvider, or getUriForFile throws and the toast is shown. The
     * read grant lets the installer open the content URI.
     */
    private fun openUpdateInstaller() {
        val file = updateDownloadFile ?: return
        if (!file.exists()) return
        try {
            val uri = FileProvider.getUriForFile(this, "app.elnelio.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(this, "Не удалось открыть установщик", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Order matters here: crash capture is installed first so failures in the rest of setup are
     * recorded, callbacks are wired before state.init(), and the refresh-rate maximum is computed
     * before setContent reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Необработанный краш пишем в crash.txt и показываем при следующем
        // запуске, затем передаём штатному обработчику.
        val crashFile = File(filesDir, "crash.txt")
        // The previous handler is kept so the platform's normal crash handling still runs after
        // the trace is saved.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val trace = StringWriter().also {
                    throwable.printStackTrace(PrintWriter(it))
                }.toString()
                // writeText overwrites the file, so only the latest crash is kept.
                crashFile.writeText(trace)
            } catch (_: Exception) {}
            if (previousHandler != null) previousHandler.uncaughtException(thread, throwable)
            else {
                // With no previous handler the process is killed directly; exitProcess(10) runs
                // only if killProcess has not already ended it.
                android.os.Process.killProcess(android.os.Process.myPid())
                kotlin.system.exitProcess(10)
            }
        }
        // Загрузчик изображений: кэш постеров в памяти и на диске.
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.25).build() }
                .diskCache {
                    // Posters are cached on disk up to 250 × 1024 × 1024 = 262,144,000 bytes in
                    // cacheDir/poster_cache; the memory cache may take 25% of the app's available
                    // memory.
                    DiskCache.Builder()
                        .directory(cacheDir.resolve("poster_cache"))
                        .maxSizeBytes(250L * 1024 * 1024)
                        .build()
                }
                .crossfade(150)
                .build(),
        )
        val state = AppState(Store(this), KeyVault(this), this)
        // Лог пишем во внешний каталог приложения, если он недоступен — в filesDir.
        val logDir = getExternalFilesDir(null) ?: filesDir
        AppLog.attachFile(File(logDir, "applog.txt"))
        AppLog.add("start", "onCreate")
        appState = state
        // On API 28+ the long version code is truncated to Int; any failure gives 0.
        state.installedVersionCode = try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else {
                @Suppress("DEPRECATION") pi.versionCode
            }
        } catch (_: Exception) { 0 }
        // isLegacy picks the ACTION_VIEW installer path over the PackageInstaller session.
        state.onInstallUpdate = { feed, isLegacy ->
            if (isLegacy) beginLegacyUpdateInstall(feed) else beginUpdateInstall(feed)
        }
        // Обновление найдено фоновой проверкой: если приложение открыто —
        // спрашиваем разрешение на пуши; если нет — сразу шлём нотификацию.
        state.onUpdateFound = { feed ->
            if (activityResumed) maybeAskUpdateNotifications() else notifyUpdateAvailable(feed)
        }
        // Снимаем приглашение и открываем системные настройки
        // разрешения на установку из неизвестных источников.
        state.onOpenUnknownSources = {
            state.unknownSourcesPrompt = false
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + packageName),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: Exception) {}
        }
        // Receives install status broadcasts from commitUpdateSession; it is registered as not
        // exported.
        updateReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, i: Intent?) {
                i?.let { handleUpdateInstallStatus(it) }
            }
        }
        ContextCompat.registerReceiver(
            this,
            updateReceiver!!,
            IntentFilter(ACTION_UPDATE_INSTALL_STATUS),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Чистим возможный остаток скачанного обновления.
        try { File(cacheDir, UPDATE_APK_NAME).delete() } catch (_: Exception) {}
        // The external files directory may also hold an APK with this name, so it is removed too.
        getExternalFilesDir(null)?.let {
            try { File(it, UPDATE_APK_NAME).delete() } catch (_: Exception) {}
        }
        // Краш прошлого запуска (см. обработчик в начале onCreate).
        if (crashFile.exists() && crashFile.length() > 0L) {
            // onCrashAck is set only when a crash file exists; acknowledging deletes the file and
            // clears lastCrash.
            state.lastCrash = try { crashFile.readText() } catch (_: Exception) { null }
            state.onCrashAck = {
                try { crashFile.delete() } catch (_: Exception) {}
                state.lastCrash = null
            }
        }
        state.init()
        displayMaxRefreshRate = computeDisplayMaxRefreshRate()
        // Night mode is read here for the window chrome and again inside setContent for the theme.
        applyThemeChrome(this, state.prefs.isNightNow())
        setContent {
            ElneLioTheme(state.prefs.isNightNow()) {
                AdaptiveRefreshController(state)
                AppRoot(state)
            }
        }
        // Handles a deep link in the launch intent; appState is assigned by now, so the guard in
        // handleMatchDeepLink passes.
        handleMatchDeepLink(intent)
    }

    /**
     * Asks for POST_NOTIFICATIONS on API 33+ at most once per install. The notif_asked flag is
     * written before the request, so even a request that throws is not retried.
     */
    private fun maybeAskUpdateNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        // Один раз за установку — не долбим юзера каждый запуск.
        val prefs = getSharedPreferences("elnelio_ui", Context.MODE_PRIVATE)
        if (prefs.getBoolean("notif_asked", false)) return
        prefs.edit().putBoolean("notif_asked", true).apply()
        try {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), REQ_UPDATE_NOTIF_PERM)
        } catch (_: Exception) {}
    }

    /**
     * Creates the update channel on API 26+ only when it does not exist yet; later calls return
     * early.
     */
    private fun ensureUpdateChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_UPDATE) != null) return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_UPDATE, "Обновления", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "Сообщения о новых версиях КиноСвайпа" },
            )
        } catch (_: Exception) {}
    }

    private fun cancelUpdateNotification() {
        // Вызывается из onResume; если нотификация не показывалась — гасить нечего.
        if (notifiedUpdateCode == 0) return
        try { NotificationManagerCompat.from(this).cancel(NOTIF_UPDATE_ID) } catch (_: Exception) {}
        notifiedUpdateCode = 0
    }

    /** Пуш «доступно обновление». */
    private fun notifyUpdateAvailable(feed: UpdateFeed) {
        if (notifiedUpdateCode == feed.versionCode) return // уже показали эту версию
        // On API 33+ without the permission nothing is posted and notifiedUpdateCode stays
        // unchanged, so a later call can try again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        ensureUpdateChannel()
        // Tapping reopens the app through its launch intent; SINGLE_TOP reuses the activity if it
        // is already on top.
        val launch = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val pi = launch?.let {
            // REQ_UPDATE_NOTIF_PERM is also used as this PendingIntent's request code;
            // FLAG_IMMUTABLE is added on API 23+.
            PendingIntent.getActivity(
                this, REQ_UPDATE_NOTIF_PERM, it,
                PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0,
            )
        }
        // For example, a blank versionName with versionCode 57 puts 57 in the title.
        val versionLabel = feed.versionName.ifBlank { feed.versionCode.toString() }
        val notif = NotificationCompat.Builder(this, CHANNEL_UPDATE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("КиноСвайп $versionLabel")
            .setContentText("Доступно обновление — откройте приложение и нажмите «Обновить»")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(feed.notes.ifBlank { "Доступно обновление — откройте приложение и нажмите «Обновить»" }),
            )
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .apply { if (pi != null) setContentIntent(pi) }
            .build()
        try {
            NotificationManagerCompat.from(this).notify(NOTIF_UPDATE_ID, notif)
            // Recorded only after notify succeeds, so a failed post can be retried for the same
            // version.
            notifiedUpdateCode = feed.versionCode
        } catch (_: Exception) {}
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent.
        setIntent(intent)
        handleMatchDeepLink(intent)
    }

    /** Открывает «Мэтч» по deep-link'у с предзаполненным кодом. */
    private fun handleMatchDeepLink(intent: Intent?) {
        // Ignored before appState exists; missing data or a URI for which matchCodeFromDeepLink
        // returns null leaves the screen unchanged.
        if (!::appState.isInitialized) return
        val data = intent?.dataString ?: return
        val code = matchCodeFromDeepLink(data) ?: return
        appState.matchPrefillCode = code
        appState.screen = Screen.MATCH
    }

    /** Любой реальный тап/драг — «взаимодействие» для подбора частоты экрана. */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only DOWN and MOVE count as interaction; every event is still passed to super.
        if (ev != null && ::appState.isInitialized &&
            (ev.actionMasked == MotionEvent.ACTION_DOWN || ev.actionMasked == MotionEvent.ACTION_MOVE)
        ) appState.noteInteraction()
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // Re-enables the refresh-rate loop, which skips the window while this flag is false.
        activityResumed = true
        if (::appState.isInitialized) { appState.foreground = true; appState.refreshEnergy() }
        // Фоновая проверка обновления при открытии приложения.
        if (::appState.isInitialized) appState.checkForUpdate()
        // Есть обновление — просим разрешение на пуши; нет — гасим старую нотификацию.
        if (::appState.isInitialized && appState.availableUpdate != null) maybeAskUpdateNotifications()
        // With no update known at this point, any update notification posted earlier is removed.
        if (::appState.isInitialized && appState.availableUpdate == null) cancelUpdateNotification()
    }

    override fun onPause() {
        activityResumed = false
        if (::appState.isInitialized) appState.foreground = false
        // Уходим в фон с непринятым доступным обновлением — показываем пуш.
        if (::appState.isInitialized) {
            val feed = appState.availableUpdate
            // A notification is posted only for an update that is available, not dismissed and
            // still at stage AVAILABLE.
            if (feed != null && !appState.updateDismissed && appState.updateStage == UpdateInstallStage.AVAILABLE) {
                notifyUpdateAvailable(feed)
            }
        }
        // 0 hands the rate choice back to the system while the activity is off screen.
        applyPreferredRefreshRate(0f)
        super.onPause()
    }

    override fun onStop() {
        // Repeated in onStop; a second call with 0 writes attributes only if the value changed.
        applyPreferredRefreshRate(0f)
        super.onStop()
    }

    override fun onDestroy() {
        // Снимаем receiver статуса установки, зарегистрированный в onCreate.
        updateReceiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        updateReceiver = null
        super.onDestroy()
    }

    /**
     * 1401 is the update notification id, and 1402 is the request code for both the permission
     * request and the notification PendingIntent. The action constant ties the session's status
     * intent to the receiver's IntentFilter.
     */
    private companion object {
        const val REQ_UPDATE_NOTIF_PERM = 1402
        const val NOTIF_UPDATE_ID = 1401
        const val CHANNEL_UPDATE = "elnelio_updates"
        const val UPDATE_APK_NAME = "ElneLio-update.apk"
        const val ACTION_UPDATE_INSTALL_STATUS = "app.elnelio.action.UPDATE_INSTALL_STATUS"
    }
}
