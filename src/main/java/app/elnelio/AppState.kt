package app.elnelio

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Состояние приложения: экран, настройки, вердикты, полка, вкус, журнал просмотров, колода и
 * обновление. Поля — Compose-состояние, так что экраны следуют за ними; каждое изменение
 * сохраняется через [Store] (ключи — через [KeyVault]).
 */
class AppState(val store: Store, private val keyVault: KeyVault, val context: Context) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ── Оболочка ────────────────────────────────────────────────────────────
    var screen by mutableStateOf(Screen.WELCOME)
    var prefs by mutableStateOf(Prefs())
        private set
    /** Всё из Store прочитано (init). */
    var loaded by mutableStateOf(false)
        private set
    var lastCrash by mutableStateOf<String?>(null)
    var onCrashAck: () -> Unit = {}
    var matchPrefillCode by mutableStateOf<String?>(null)

    // ── Сохраняемые данные ──────────────────────────────────────────────────
    var verdicts by mutableStateOf<Map<String, Verdict>>(emptyMap())
        private set
    var shelfItems by mutableStateOf<Map<String, TitleItem>>(emptyMap())
        private set
    var watchLog by mutableStateOf<List<WatchEvent>>(emptyList())
        private set
    val taste = Taste()
    /** Русские названия и описания по id (RuBridge), опробованные id и штамп обогащения. */
    var enrichOverlay by mutableStateOf<Map<String, Pair<String, String>>>(emptyMap())
    var enrichTried: Set<String> = emptySet()
    var enrichStamp = 0L
    var kpKey by mutableStateOf("")
        private set
    var omdbKey by mutableStateOf("")
        private set

    // ── Энергия и частота экрана ────────────────────────────────────────────
    var foreground by mutableStateOf(false)
    var energyMode by mutableStateOf(EnergyMode.FULL)
        private set
    var lastInteractionUptimeMs = SystemClock.uptimeMillis()
        private set
    var deckMotion by mutableStateOf(false)
    var scrollMotion by mutableStateOf(false)
    val motionActive: Boolean get() = deckMotion || scrollMotion

    // ── Обновление ──────────────────────────────────────────────────────────
    var installedVersionCode = 0
    var onInstallUpdate: (UpdateFeed, Boolean) -> Unit = { _, _ -> }
    var onUpdateFound: (UpdateFeed) -> Unit = {}
    var onOpenUnknownSources: () -> Unit = {}
    var updateChecking by mutableStateOf(false)
        private set
    var availableUpdate by mutableStateOf<UpdateFeed?>(null)
        private set
    var updateDismissed by mutableStateOf(false)
        private set
    var updateStage by mutableStateOf(UpdateInstallStage.AVAILABLE)
        private set
    /** Процент загрузки; null — размер файла неизвестен. */
    var updateProgress by mutableStateOf<Int?>(null)
        private set
    var updateError by mutableStateOf("")
        private set
    @set:JvmName("assignUnknownSourcesPrompt")
    var unknownSourcesPrompt by mutableStateOf(false)

    /** Читает всё, что хранит Store, и ключи; затем запускает колоду и проверку обновления. */
    fun init() {
        refreshEnergy()
        kpKey = keyVault.getKp()
        omdbKey = keyVault.getOmdb()
        scope.launch {
            val loadedPrefs = withContext(Dispatchers.IO) { loadPrefsFromStore(this@AppState) }
            prefs = loadedPrefs.copy(tmdbKey = keyVault.get().ifBlank { loadedPrefs.tmdbKey })
            verdicts = withContext(Dispatchers.IO) { loadVerdictsFromStore(this@AppState) }
            taste.vector = withContext(Dispatchers.IO) { loadTasteFromStore(this@AppState) }
            shelfItems = withContext(Dispatchers.IO) { loadShelfItemsFromStore(this@AppState) }
            watchLog = withContext(Dispatchers.IO) { loadWatchLogFromStore(this@AppState) }
            val (overlay, tried, stamp) = withContext(Dispatchers.IO) { loadEnrichFromStore(this@AppState) }
            enrichOverlay = overlay
            enrichTried = tried
            enrichStamp = stamp
            val (items, at) = withContext(Dispatchers.IO) { loadInitialCatalog(this@AppState) }
            catalog = items
            catalogAt = at
            loaded = true
            startDeckLoading()
            checkForUpdate()
        }
    }

    // ── Сохранение ──────────────────────────────────────────────────────────
    /** Вердикты, настройки и вкус (state.json); значения берутся сейчас, пишутся в фоне. */
    fun saveState() {
        val v = verdicts
        val p = prefs
        val t = taste.vector
        scope.launch(Dispatchers.IO) { store.saveState(v, p, t) }
    }

    private fun saveShelfItems() {
        val items = shelfItems
        scope.launch(Dispatchers.IO) { store.saveShelfItems(items) }
    }

    private fun saveWatchLog() {
        val log = watchLog
        scope.launch(Dispatchers.IO) { saveWatchLogToStore(this@AppState, log) }
    }

    fun saveEnrich() {
        val overlay = enrichOverlay
        val tried = enrichTried
        val stamp = enrichStamp
        scope.launch(Dispatchers.IO) { store.saveEnrich(overlay, tried, stamp) }
    }

    /** Новые настройки (фильтры опроса и прочее) сразу сохраняются. */
    fun updatePrefs(next: Prefs) {
        if (next == prefs) return
        prefs = next
        saveState()
    }

    fun setTmdbKey(key: String) {
        keyVault.put(key)
        updatePrefs(prefs.copy(tmdbKey = key.trim()))
    }

    fun setKpKey(key: String) {
        keyVault.putKp(key)
        kpKey = key.trim()
    }

    fun setOmdbKey(key: String) {
        keyVault.putOmdb(key)
        omdbKey = key.trim()
    }

    // ── Вердикты и полка ────────────────────────────────────────────────────
    /**
     * Записывает вердикт: тайтл остаётся в полке, вкус сдвигается (прежний вердикт снимается),
     * «Смотрел» попадает в журнал просмотров. Оценка и закрепление прежнего вердикта сохраняются.
     */
    fun recordVerdict(item: TitleItem, kind: VerdictKind) {
        val old = verdicts[item.id]
        val vector = taste.mutableCopy()
        if (old != null) applyTasteVerdict(vector, item, old.kind, sign = -1)
        applyTasteVerdict(vector, item, kind)
        taste.vector = vector
        verdicts = verdicts + (item.id to Verdict(item.id, kind, old?.myRating ?: 0, pinned = old?.pinned ?: false))
        shelfItems = shelfItems + (item.id to item)
        if (kind == VerdictKind.WATCHED) addWatch(watchEventOf(item, kind, myRating = old?.myRating ?: 0))
        saveState()
        saveShelfItems()
    }

    /** Переносит тайтл полки в другой список (SKIP — убрать с полки). */
    fun transfer(id: String, kind: VerdictKind) {
        val item = shelfItems[id] ?: return
        if (verdicts[id]?.kind == kind) return
        recordVerdict(item, kind)
    }

    /** Личная оценка звёздами 1–5. */
    fun setMyRating(id: String, rating: Int) {
        val v = verdicts[id] ?: return
        verdicts = verdicts + (id to v.copy(myRating = rating.coerceIn(0, 5)))
        saveState()
    }

    private fun addWatch(e: WatchEvent) {
        watchLog = (watchLog + e).takeLast(MAX_WATCH_LOG)
        saveWatchLog()
    }

    /**
     * Сброс полки: вердикты, оценки, теги, вкус, журнал просмотров, пропуски и колода.
     * Ключи и настройки остаются.
     */
    fun resetShelfData() {
        verdicts = emptyMap()
        shelfItems = emptyMap()
        taste.vector = TasteVector()
        watchLog = emptyList()
        saveState()
        saveShelfItems()
        saveWatchLog()
        resetDeckProgress()
    }

    /** Вкус и действия с ним на полке. */
    inner class Taste {
        var vector by mutableStateOf(TasteVector())

        fun mutableCopy(): TasteVector = TasteVector(
            vector.genreScores.toMutableMap(), vector.directorScores.toMutableMap(), vector.tagScores.toMutableMap(),
        )

        /** Ставит или снимает тег (например «на выходные») у тайтла полки; вкус по тегам следует за ним. */
        fun toggleTag(item: TitleItem, tag: String) {
            val cur = shelfItems[item.id] ?: item
            val on = tag !in cur.tags
            shelfItems = shelfItems + (item.id to cur.copy(tags = if (on) cur.tags + tag else cur.tags - tag))
            val next = mutableCopy()
            next.tagScores[tag] = (next.tagScores[tag] ?: 0) + if (on) 1 else -1
            vector = next
            saveState()
            saveShelfItems()
        }

        /** «Посмотрел»: тайтл уходит в «Смотрел»; уже просмотренный пишется в журнал ещё раз. */
        fun recordWatch(item: TitleItem) {
            val v = verdicts[item.id]
            if (v?.kind != VerdictKind.WATCHED) recordVerdict(shelfItems[item.id] ?: item, VerdictKind.WATCHED)
            else addWatch(watchEventOf(shelfItems[item.id] ?: item, VerdictKind.WATCHED, myRating = v.myRating))
        }
    }

    // ── Энергия ─────────────────────────────────────────────────────────────
    fun noteInteraction() {
        lastInteractionUptimeMs = SystemClock.uptimeMillis()
    }

    /** Режим энергии по батарее, экономии энергии и масштабу анимаций. */
    fun refreshEnergy() {
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val animatorScale = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        energyMode = energyModeFor(
            powerSave = pm?.isPowerSaveMode == true,
            charging = charging,
            batteryPct = if (level >= 0 && scale > 0) level * 100 / scale else -1,
            animatorScale = animatorScale,
        )
    }

    // ── Обновление ──────────────────────────────────────────────────────────
    /**
     * Проверка ленты в фоне, не чаще, чем разрешает shouldCheckUpdate ([force] — кнопка
     * «Проверить сейчас»). Предлагается только версия новее установленной.
     */
    fun checkForUpdate(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (updateChecking || (!force && !shouldCheckUpdate(prefs.updateLastCheckMs, now))) return
        updateChecking = true
        scope.launch {
            val raw = withContext(Dispatchers.IO) {
                checkForUpdateBody(feedRequestUrl(effectiveFeedUrl(prefs.updateFeedUrl), now))
            }
            val feed = raw?.let { parseUpdateFeed(it) }
            updateChecking = false
            updatePrefs(prefs.copy(updateLastCheckMs = nextUpdateCheckStamp(now, feed != null)))
            if (feed == null) return@launch
            if (!isNewerVersion(feed.versionCode, installedVersionCode)) {
                availableUpdate = null
                return@launch
            }
            if (availableUpdate?.versionCode != feed.versionCode) {
                availableUpdate = feed
                updateDismissed = false
                updateStage = UpdateInstallStage.AVAILABLE
                updateError = ""
                onUpdateFound(feed)
            }
        }
    }

    fun setFeedUrl(url: String) = updatePrefs(prefs.copy(updateFeedUrl = url.trim()))

    /** «Обновить до …»: до Android 8 — установщик по файлу, дальше — сессия PackageInstaller. */
    fun requestInstallUpdate() {
        val feed = availableUpdate ?: return
        updateStage = UpdateInstallStage.DOWNLOADING
        updateProgress = null
        updateError = ""
        onInstallUpdate(feed, Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
    }

    fun dismissUpdate() {
        updateDismissed = true
        updateStage = UpdateInstallStage.AVAILABLE
        updateError = ""
    }

    fun onUpdateProgress(total: Long, downloaded: Long) {
        updateProgress = updateProgressPercent(downloaded, total)
    }

    fun onUpdateDownloadDone() {
        updateStage = UpdateInstallStage.INSTALLING
    }

    fun onUpdateDownloadFailed() {
        updateStage = UpdateInstallStage.ERROR
        updateError = "Не удалось скачать обновление."
    }

    /** Нет разрешения на установку: предложение снова ждёт, пока пользователь его не даст. */
    fun onUpdateInstallBlocked() {
        updateStage = UpdateInstallStage.AVAILABLE
    }

    fun onUpdateSessionFailed(message: String) {
        updateStage = UpdateInstallStage.ERROR
        updateError = message
    }

    fun onUpdateUserActionLaunched() {
        updateStage = UpdateInstallStage.INSTALLING
    }

    fun onUpdateInstalled() {
        availableUpdate = null
        updateStage = UpdateInstallStage.AVAILABLE
        updateProgress = null
    }

    fun setUnknownSourcesPrompt(show: Boolean) {
        unknownSourcesPrompt = show
    }

    // ── Колода ──────────────────────────────────────────────────────────────
    var catalog by mutableStateOf<List<TitleItem>>(emptyList())
    var catalogAt = 0L
    var deck by mutableStateOf<List<TitleItem>>(emptyList())
    var deckIndex by mutableStateOf(0)
    var refreshing by mutableStateOf(false)
    var bridging by mutableStateOf(false)
    var deckGenreNames by mutableStateOf<List<String>>(emptyList())
    val skipTotal: Int get() = skipCount(verdicts)
    var trailerKeys by mutableStateOf<Map<String, String>>(emptyMap())
    var watchProviders by mutableStateOf<Map<String, List<Api.WatchProvider>>>(emptyMap())
    var searchMode by mutableStateOf(SearchMode.BY_FILTERS)
    // DECK-SECTION: the deck's loading and verdict members follow (startDeckLoading, resetDeckProgress, ...).
}
