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
import kotlinx.coroutines.ExperimentalCoroutinesApi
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
    /** Записи в Store идут по одной, в порядке изменений: поздний снимок не затрётся ранним. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val saves = Dispatchers.IO.limitedParallelism(1)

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
        @JvmName("assignKpKey") private set
    var omdbKey by mutableStateOf("")
        @JvmName("assignOmdbKey") private set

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
            prefs = loadedPrefs.copy(tmdbKey = keyVault.getTmdb().ifBlank { loadedPrefs.tmdbKey })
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
        // До конца init() в памяти ещё не то, что на диске: запись затёрла бы сохранённое.
        if (!loaded) return
        val v = verdicts
        val p = prefs
        val t = taste.vector
        scope.launch(saves) { store.saveState(v, p, t) }
    }

    /** Полка после дообогащения (TMDB): тайтлы заменяются целиком. */
    fun updateShelfItems(items: Map<String, TitleItem>) {
        shelfItems = items
        saveShelfItems()
    }

    private fun saveShelfItems() {
        val items = shelfItems
        scope.launch(saves) { store.saveShelfItems(items) }
    }

    private fun saveWatchLog() {
        val log = watchLog
        scope.launch(saves) { saveWatchLogToStore(this@AppState, log) }
    }

    fun saveEnrich() {
        val overlay = enrichOverlay
        val tried = enrichTried
        val stamp = enrichStamp
        scope.launch(saves) { store.saveEnrich(overlay, tried, stamp) }
    }

    /** Новые настройки (фильтры опроса и прочее) сразу сохраняются. */
    fun updatePrefs(next: Prefs) {
        if (next == prefs) return
        prefs = next
        saveState()
    }

    fun setTmdbKey(key: String) {
        keyVault.putTmdb(key)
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
     * отметка любого вида попадает в журнал (итоги). Оценка и закрепление прежнего вердикта сохраняются.
     */
    fun recordVerdict(item: TitleItem, kind: VerdictKind) {
        val old = verdicts[item.id]
        val vector = taste.mutableCopy()
        if (old != null) applyTasteVerdict(vector, item, old.kind, sign = -1)
        applyTasteVerdict(vector, item, kind)
        taste.vector = vector
        verdicts = verdicts + (item.id to Verdict(item.id, kind, old?.myRating ?: 0, pinned = old?.pinned ?: false))
        shelfItems = shelfItems + (item.id to item)
        addWatch(watchEventOf(item, kind, myRating = old?.myRating ?: 0))
        saveState()
        saveShelfItems()
    }

    /** Переносит тайтл полки в другой список (SKIP — убрать с полки). */
    fun transfer(id: String, kind: VerdictKind) {
        val item = shelfItems[id] ?: return
        if (verdicts[id]?.kind == kind) return
        recordVerdict(item, kind)
    }

    /** Личная оценка звёздами 1–5; в журнале она ложится на последнюю отметку «Смотрел». */
    fun setMyRating(id: String, rating: Int) {
        val v = verdicts[id] ?: return
        val stars = rating.coerceIn(0, 5)
        verdicts = verdicts + (id to v.copy(myRating = stars))
        saveState()
        val i = watchLog.indexOfLast { it.id == id && it.kind == VerdictKind.WATCHED.name }
        if (i < 0) return
        watchLog = watchLog.toMutableList().also { it[i] = it[i].copy(rating = stars) }
        saveWatchLog()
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

        /**
         * Ставит или снимает тег у тайтла полки; вкус по тегам следует за ним. Тег «на выходные»
         * — это ещё и закреплённый вердикт (Verdict.pinned), который показывает shelfMetaLine.
         */
        fun toggleTag(item: TitleItem, tag: String) {
            val cur = shelfItems[item.id] ?: item
            val on = tag !in cur.tags
            shelfItems = shelfItems + (item.id to cur.copy(tags = if (on) cur.tags + tag else cur.tags - tag))
            if (tag == WEEKEND_TAG) verdicts[item.id]?.let { verdicts = verdicts + (item.id to it.copy(pinned = on)) }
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
        if (!loaded || updateChecking || (!force && !shouldCheckUpdate(prefs.updateLastCheckMs, now))) return
        updateChecking = true
        scope.launch {
            val raw = withContext(Dispatchers.IO) {
                fetchUpdateFeed(feedRequestUrl(effectiveFeedUrl(prefs.updateFeedUrl), now))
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
    private val verdictGate = CardVerdictSequencer()
    private val claims = ProviderClaimCache()
    private val rhythm = RecoRhythm()
    private val recoQueue = ArrayDeque<TitleItem>()
    private var skipStreak = SkipStreak()
    /** История возврата: пропущенные, которым вернули место в колоде (кнопка и амнистия). */
    private var returnedSkips: Set<String> = emptySet()
    /** Свой тип исчерпан, колода перешла и на другой (шаг CROSSOVER). */
    private var crossover = false
    private var branches: List<DeckBranch>? = null
    private var deckKey: Any? = null
    private var loadJob: kotlinx.coroutines.Job? = null
    private val random = kotlin.random.Random(System.nanoTime())

    /** Фильтры и описание (prefs.freeText через QueryIntentExtractor) под режим поиска. */
    private fun criteria(): Pair<Prefs, ParsedRequest> =
        Recommender.profileFor(searchMode, prefs, Recommender.parseFreeText(prefs.freeText))

    private fun deckCriteria(): Pair<Prefs, ParsedRequest> = criteria().let { (p, parsed) ->
        if (crossover) p.copy(typeFilter = "ALL") to parsed.copy(typeFilter = null) else p to parsed
    }

    /** Вердикты, что держат тайтл вне колоды; пропуск из истории возврата не держит. */
    private fun deckVerdicts(): Map<String, Verdict> =
        verdicts.filterNot { (id, v) -> v.kind == VerdictKind.SKIP && id in returnedSkips }

    /** Русский слой из enrichOverlay поверх тайтла; английское название остаётся в originalTitle. */
    private fun withRu(t: TitleItem): TitleItem = enrichOverlay[t.id]?.let { (title, overview) ->
        t.copy(
            title = if (hasCyr(t.title) || title.isBlank()) t.title else title,
            originalTitle = t.originalTitle.ifBlank { t.title },
            overview = if (hasCyr(t.overview) || overview.isBlank()) t.overview else overview,
        )
    } ?: t

    /** Новая колода; сменилась верхняя карточка — сдвигается и позиция (deckIndex). */
    private fun showDeck(next: List<TitleItem>) {
        if (next.firstOrNull()?.id != deck.firstOrNull()?.id) deckIndex++
        deck = next
    }

    /** Из init: каталог из Store сразу в колоду; пустой или старше CATALOG_TTL_MS — свежий из сети. */
    fun startDeckLoading() = load(force = false)

    /** «Обновить каталог»: свежий каталог мимо TTL, источники заново. */
    fun refresh() = load(force = true)

    private fun load(force: Boolean) {
        loadJob?.cancel()
        loadJob = scope.launch {
            catalog = catalog.map(::withRu)
            deckKey = filterKey()
            rebuildDeck(keepHead = true)
            if (force || catalog.isEmpty() || System.currentTimeMillis() - catalogAt >= CATALOG_TTL_MS) {
                refreshing = true
                try {
                    val (p, parsed) = deckCriteria()
                    val profile = deckProfileOf(p, parsed, taste.vector)
                    val fresh = withContext(Dispatchers.IO) {
                        fetchFreshCatalog(prefs.tmdbKey, profile.tasteWithGenreKeys, profile.tasteWithoutGenreKeys)
                    }
                    if (fresh.isNotEmpty()) {
                        catalogAt = System.currentTimeMillis()
                        catalog = (fresh + catalog).distinctBy { it.id }.map(::withRu)
                        saveCatalog()
                    }
                } finally {
                    refreshing = false
                }
                if (force) branches = null
            }
            bridge()
            fill()
        }
    }

    private suspend fun saveCatalog() {
        val items = catalog
        val at = catalogAt
        withContext(Dispatchers.IO) { saveCatalogNow(items, at) }
    }

    private fun filterKey(): Any = criteria().let { (p, parsed) -> listOf(specFor(p, parsed), parsed, prefs.tmdbKey, kpKey) }

    /** Фильтры, режим или ключи сменились — колода и источники заново (DeckScreen зовёт при входе и смене). */
    fun syncDeckFilters() {
        val key = filterKey()
        if (key == deckKey) return
        deckKey = key
        crossover = false
        branches = null
        rebuildDeck(keepHead = false)
        topUpDeck()
        searchNamedTitle(key)
    }

    /** Описание называет тайтл (searchQuery): найденное в TMDB — в каталог и во главу колоды. */
    private fun searchNamedTitle(key: Any) {
        val query = criteria().second.searchQuery?.trim().orEmpty()
        val tmdbKey = prefs.tmdbKey
        if (query.isBlank() || tmdbKey.isBlank()) return
        scope.launch {
            val found = withContext(Dispatchers.IO) { runTmdbSearch(tmdbKey, query) }
            addToCatalog(found)
            if (deckKey != key) return@launch
            val (p, parsed) = deckCriteria()
            val v = deckVerdicts()
            val byId = catalog.associateBy { it.id }
            val lead = found.mapNotNull { byId[it.id] }.filter { Recommender.deckEligible(it, p, parsed, v) }
            showDeck((lead + deck).distinctBy { it.id })
        }
    }

    /** Колода под режим поиска (фильтры или описание) и переход на неё. */
    fun startDeck(mode: SearchMode) {
        searchMode = mode
        deckKey = null
        syncDeckFilters()
        screen = Screen.DECK
    }

    /** «Сбросить фильтры и показать всё»: ответы опроса к исходным, колода по фильтрам. */
    fun resetFiltersShowAll() {
        updatePrefs(
            Prefs(
                presets = prefs.presets, nightMode = prefs.nightMode, tmdbKey = prefs.tmdbKey,
                updateFeedUrl = prefs.updateFeedUrl, updateLastCheckMs = prefs.updateLastCheckMs,
                matchDeviceId = prefs.matchDeviceId,
            ),
        )
        startDeck(SearchMode.BY_FILTERS)
    }

    /** «Вернуть пропущенные»: все пропуски снова в колоде; вердикт остаётся до нового свайпа. */
    fun returnSkipped() {
        val ids = verdicts.values.filter { it.kind == VerdictKind.SKIP }.map { it.titleId }
        returnedSkips = returnedSkips + ids
        verdictGate.reset()
        val have = catalog.mapTo(HashSet()) { it.id }
        catalog = catalog + ids.filter { it !in have }.mapNotNull { shelfItems[it] }
        rebuildDeck(keepHead = true)
    }

    /** Сброс полки: колода, история возврата и замки карточек — заново. */
    fun resetDeckProgress() {
        verdictGate.reset()
        returnedSkips = emptySet()
        skipStreak = SkipStreak()
        recoQueue.clear()
        rhythm.priorityQueue.clear()
        rebuildDeck(keepHead = false)
    }

    /** Карточка [id] берёт свой единственный вердикт: только верхняя и только одна за раз. */
    fun beginDismiss(id: String): Boolean = deck.firstOrNull()?.id == id && verdictGate.tryLock(id)

    fun cancelDismiss(id: String) = verdictGate.unlock(id)

    /**
     * Вердикт карточки, взявшей замок: запись (recordVerdict), следующая карточка; пятый пропуск
     * подряд приносит контраст (fetchContrastCandidates), «Хочу» с ключом TMDB — рекомендации.
     */
    fun completeDismiss(item: TitleItem, kind: VerdictKind): Boolean {
        if (!verdictGate.complete(item.id)) return false
        recordVerdict(item, kind)
        returnedSkips = returnedSkips - item.id
        showDeck(deck.filter { it.id != item.id })
        if (skipStreak.onVerdict(kind)) scope.launch {
            fetchSkipStreakContrast().forEach(rhythm::enqueuePriority)
            extendDeck()
        }
        if (kind == VerdictKind.WANT && prefs.tmdbKey.isNotBlank()) scope.launch {
            val recs = withContext(Dispatchers.IO) { fetchRecommendations(prefs.tmdbKey, item) }
            recs.firstOrNull()?.let(rhythm::enqueuePriority)
            recoQueue.addAll(recs.drop(1))
            addToCatalog(recs)
        }
        topUpDeck()
        return true
    }

    /** Контраст к серии пропусков: лучшие подходящие тайтлы без жанров пяти последних пропущенных. */
    suspend fun fetchContrastCandidates(): List<TitleItem> {
        val avoid = verdicts.values.filter { it.kind == VerdictKind.SKIP }.sortedByDescending { it.at }.take(5)
            .flatMap { shelfItems[it.titleId]?.genres.orEmpty() }.map(Recommender::canonicalGenreKey).toSet()
        val (p, parsed) = deckCriteria()
        if (prefs.tmdbKey.isNotBlank()) {
            val movie = p.typeFilter != "SERIES"
            val profile = deckProfileOf(p, parsed, taste.vector).copy(tasteWithoutGenreKeys = avoid)
            val well = (if (movie) TMDB_MOVIE_WELLS else TMDB_TV_WELLS).first { it.key == "discover_votes" }
            addToCatalog(withContext(Dispatchers.IO) {
                fetchTmdbBranchPage(movie, TmdbProvider(prefs.tmdbKey), profile, well, 1)?.items.orEmpty()
            })
        }
        val v = deckVerdicts()
        return catalog.filter { t ->
            t.id != deck.firstOrNull()?.id && t.genres.none { Recommender.canonicalGenreKey(it) in avoid } &&
                Recommender.deckEligible(t, p, parsed, v)
        }.sortedByDescending { it.rating }.take(RecoRhythm.PRIORITY_PER_MIX)
    }

    private fun rebuildDeck(keepHead: Boolean) {
        showDeck(listOfNotNull(deck.firstOrNull()?.takeIf { keepHead }))
        extendDeck()
    }

    /**
     * Колода из каталога: Recommender.buildDeck под фильтры, описание и вкус (порядок — diversifyDeck),
     * рекомендации по ритму RecoRhythm; уже лежащие карточки остаются, приоритетные встают за верхней.
     */
    private fun extendDeck() {
        val (p, parsed) = deckCriteria()
        val v = deckVerdicts()
        val now = System.currentTimeMillis()
        val byId = catalog.associateBy { it.id }
        val kept = deck.filter { !verdictBlocks(v[it.id], now) }.map { byId[it.id] ?: it }
        val have = kept.mapTo(HashSet()) { it.id }
        val eligible = { t: TitleItem -> t.id !in have && Recommender.deckEligible(t, p, parsed, v, now = now) }
        val priority = rhythm.drainPriority(RecoRhythm.PRIORITY_PER_MIX, eligible)
        have += priority.map { it.id }
        val liked = v.values.filter { it.kind == VerdictKind.WANT }
            .flatMap { shelfItems[it.titleId]?.genres.orEmpty() }.groupingBy { it }.eachCount()
        val fresh = Recommender.buildDeck(
            catalog, p, parsed, v, liked, taste.vector.genreScores, tasteDirectors = taste.vector.directorScores,
        ).filter { it.id !in have }
        showDeck((kept.take(1) + priority + kept.drop(1) + rhythm.mix(fresh, recoQueue, eligible)).distinctBy { it.id })
        deckGenreNames = if (deck.isEmpty()) Recommender.explicitGenreNames(p, parsed) else emptyList()
    }

    private suspend fun addToCatalog(items: List<TitleItem>) {
        val have = catalog.mapTo(HashSet()) { it.id }
        catalog = catalog + items.filter { it.id !in have && !isAnimated(it) }.map(::withRu)
        bridge()
    }

    /**
     * Русский слой: RuBridge.enrich (пока идёт — bridging) и описания Кинопоиска; итог в enrichOverlay
     * и Store, после каждого раунда колода дописывается.
     */
    private suspend fun bridge() {
        try {
            for (round in 1..RU_BRIDGE_ROUNDS) {
                val todo = catalog.filter { ruBridgeNeeds(it) && it.id !in enrichTried }.take(RU_BRIDGE_MAX_ITEMS)
                val kp = if (kpKey.isBlank()) emptyMap() else catalog
                    .filter { it.kpId > 0 && it.overview.isBlank() && it.id !in enrichTried }.take(RU_BRIDGE_MAX_ITEMS).associateBy { it.kpId }
                if (todo.isEmpty() && kp.isEmpty()) break
                bridging = true
                val hits = RuBridge.enrich(todo)
                val kpHits = withContext(Dispatchers.IO) {
                    kp.entries.mapNotNull { e -> fetchKpDescription(e)?.let { e.value.id to (e.value.title to it) } }
                }
                enrichOverlay = enrichOverlay + hits.mapValues { (_, h) -> h.title to h.overview } + kpHits
                enrichTried = enrichTried + todo.map { it.id } + kp.values.map { it.id }
                enrichStamp = System.currentTimeMillis()
                saveEnrich()
                catalog = catalog.map(::withRu)
                extendDeck()
            }
        } finally {
            bridging = false
        }
        extendDeck()
    }

    /** Впереди мало карточек (shouldPrefetch), загрузка не идёт — догрузка. */
    private fun topUpDeck() {
        if (!shouldPrefetch(deck.size, loadJob?.isActive == true, true)) return
        loadJob = scope.launch { fill() }
    }

    /** Страницы источников по очереди (WellCursor/PageCursor), пока fillShouldContinue; источники кончились — расширение. */
    private suspend fun fill() {
        val (p, parsed) = deckCriteria()
        val profile = deckProfileOf(p, parsed, taste.vector)
        val src = branches ?: deckBranches(profile, prefs.tmdbKey, kpKey, p.typeFilter != "SERIES", p.typeFilter != "MOVIE")
            .also { branches = it; claims.rearm() }
        var pages = 0
        while (fillShouldContinue(deck.size, pages, src.any { !it.exhausted })) {
            val open = src.filter { !it.exhausted }
            val items = open[pages % open.size].nextPage(random) { page -> page.count { claims.claim(it.id) } } ?: break
            pages++
            addToCatalog(items)
        }
        if (pages > 0) saveCatalog()
        if (src.all { it.exhausted }) expand(profile, p, src)
    }

    /** Шаги EXPANSION_STEP_ORDER по одному, пока впереди меньше SMART_EXPANSION_MIN_BUFFER карточек. */
    private suspend fun expand(profile: DeckProfile, p: Prefs, src: List<DeckBranch>) {
        val key = prefs.tmdbKey
        for (step in EXPANSION_STEP_ORDER) {
            if (!smartExpansionShouldRun(deck.size)) return
            val found: List<TitleItem> = when (step) {
                ExpansionStep.CROSSOVER -> {
                    crossoverTargetBranch(p.typeFilter, ownBranchExhausted = true)?.let { movie ->
                        crossover = true
                        branches = src + deckBranches(profile, key, kpKey, movie, !movie)
                    }
                    emptyList()
                }
                ExpansionStep.RECOMMENDATIONS -> {
                    val seed = pickCascadeSeed(verdicts, shelfItems + catalog.associateBy { it.id }, random)
                    if (!expansionRecoShouldFire(deck.size, seed != null && key.isNotBlank(), false)) emptyList()
                    else withContext(Dispatchers.IO) { fetchRecommendations(key, seed!!) }.also { recoQueue.addAll(it) }
                }
                ExpansionStep.DECADE_HOPPER -> if (key.isBlank()) emptyList() else withContext(Dispatchers.IO) {
                    smartDecadeHopperPage(p.typeFilter != "SERIES", pickHopperDecade(random), pickHopperPage(random), profile)
                        ?.items.orEmpty()
                }
                ExpansionStep.SKIP_AMNESTY -> {
                    val ids = amnestySkipIds(verdicts, SKIP_AMNESTY_COUNT).filter { it !in returnedSkips && !verdictGate.isConsumed(it) }
                    returnedSkips = returnedSkips + ids
                    ids.mapNotNull { shelfItems[it] }
                }
                ExpansionStep.IMDB_PACK -> {
                    val batch = if (key.isBlank()) emptyList() else selectImdbPackBatch(
                        imdbPackEntries(), profile, catalog.mapTo(HashSet()) { it.id } + verdicts.keys, random, IMDB_PACK_BATCH_SIZE,
                    )
                    if (!imdbPackReserveShouldRun(deck.size, key.isNotBlank(), batch.isNotEmpty())) emptyList()
                    else withContext(Dispatchers.IO) { batch.mapNotNull { resolveImdbPackEntry(it) } }
                }
            }
            addToCatalog(found)
        }
    }
}
