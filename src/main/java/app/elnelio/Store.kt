/*
 * Persists app data as JSON files in the app's filesDir, one file per kind: catalog, imdb pack
 * cache, enrichment progress, shelf items, state and watch log. Each of the six save methods is
 * @Synchronized on the Store instance and rewrites its whole file, while loads take no lock.
 * Errors are swallowed: saves then do nothing, and loads return empty or default values, or
 * whatever they had read before the failure. state.json is shared, so saveState writes verdicts,
 * prefs and taste together, and loadVerdicts, loadPrefs and loadTaste each reread and parse the
 * whole file for their own section.
 */
package app.elnelio

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Локальное хранилище на JSON-файлах в filesDir. */
class Store(private val ctx: Context) {
    /**
     * Only resolves a path under filesDir and creates nothing, so each reader checks exists()
     * itself.
     */
    private fun file(name: String) = File(ctx.filesDir, name)

    @Synchronized
    fun saveCatalog(items: List<TitleItem>, fetchedAt: Long) {
        try {
            val arr = JSONArray()
            items.forEach { arr.put(titleItemToJson(it)) }
            // The on-disk shape is {"fetchedAt": long, "items": [item, ...]}, which loadCatalog
            // reads back.
            val root = JSONObject().put("fetchedAt", fetchedAt).put("items", arr)
            file("catalog.json").writeText(root.toString())
        } catch (_: Exception) {}   // ошибки записи кэша глотаем
    }

    /**
     * A missing file and a corrupt file both give (empty list, 0L), so callers cannot tell them
     * apart.
     */
    fun loadCatalog(): Pair<List<TitleItem>, Long> {
        val f = file("catalog.json")
        if (!f.exists()) return emptyList<TitleItem>() to 0L
        return try {
            val root = JSONObject(f.readText())
            val arr = root.optJSONArray("items") ?: JSONArray()
            val list = ArrayList<TitleItem>(arr.length())
            // Анимацию из кэша не берём.
            for (i in 0 until arr.length()) {
                val item = titleItemFromJson(arr.getJSONObject(i))
                // The filter runs on load, not on save, so animated items stay in catalog.json but
                // are dropped on every read. The list's capacity is only an upper bound.
                if (!isAnimated(item)) list.add(item)
            }
            list to root.optLong("fetchedAt", 0L)
        } catch (_: Exception) { emptyList<TitleItem>() to 0L }
    }

    /**
     * Сырое содержимое imdb_pack.json + время его записи.
     * Время берём из mtime файла, в JSON-обёртку не лезем.
     */
    fun loadImdbPackCache(): Pair<String, Long>? {
        // The file name comes from the shared IMDB_PACK_CACHE_FILE constant.
        val f = file(IMDB_PACK_CACHE_FILE)
        if (!f.exists()) return null
        // A read failure returns null, the same result as a missing file.
        return try { f.readText() to f.lastModified() } catch (_: Exception) { null }
    }

    @Synchronized
    fun saveImdbPackCache(raw: String) {
        try {
            val f = file(IMDB_PACK_CACHE_FILE)
            f.writeText(raw)
            // The mtime is set explicitly because loadImdbPackCache reports it as the cache time.
            f.setLastModified(System.currentTimeMillis())
        } catch (_: Exception) {}
    }

    /**
     * Прогресс обогащения: оверлей, опробованные id и штамп —
     * отдельные поля в JSON.
     */
    @Synchronized
    fun saveEnrich(
        overlay: Map<String, Pair<String, String>>,
        tried: Set<String>,
        stamp: Long,
    ) {
        try {
            val ov = JSONObject()
            // Each pair is stored as {"t": first, "o": second}; for example, "x1" to ("A", "B")
            // becomes {"x1": {"t": "A", "o": "B"}}.
            overlay.forEach { (id, p) ->
                ov.put(id, JSONObject().put("t", p.first).put("o", p.second))
            }
            val root = JSONObject()
                .put("overlay", ov)
                .put("tried", JSONArray(tried.toList()))
                .put("stamp", stamp)
            file("enrich_ru.json").writeText(root.toString())
        } catch (_: Exception) {}
    }

    /**
     * The collections are created before parsing, so the catch returns whatever entries were
     * already read, paired with stamp 0.
     */
    fun loadEnrich(): Triple<Map<String, Pair<String, String>>, Set<String>, Long> {
        val f = file("enrich_ru.json")
        val overlay = mutableMapOf<String, Pair<String, String>>()
        val tried = mutableSetOf<String>()
        if (!f.exists()) return Triple(overlay, tried, 0L)
        return try {
            val root = JSONObject(f.readText())
            root.optJSONObject("overlay")?.let { ov ->
                ov.keys().forEach { id ->
                    val p = ov.optJSONObject(id) ?: return@forEach
                    overlay[id] = p.optString("t") to p.optString("o")
                }
            }
            root.optJSONArray("tried")?.let { arr ->
                for (i in 0 until arr.length()) tried.add(arr.optString(i))
            }
            Triple(overlay, tried, root.optLong("stamp", 0L))
        } catch (_: Exception) { Triple(overlay, tried, 0L) }
    }

    /**
     * Айтемы шелфа по id. Пишем полный TitleItem, а не только id.
     */
    @Synchronized
    fun saveShelfItems(items: Map<String, TitleItem>) {
        try {
            val root = JSONObject()
            // Entries are keyed by the map key rather than by a field of the item, so
            // loadShelfItems restores exactly the same keys.
            items.forEach { (id, it) -> root.put(id, titleItemToJson(it)) }
            file("shelf_items.json").writeText(root.toString())
        } catch (_: Exception) {}
    }

    fun loadShelfItems(): Map<String, TitleItem> {
        val f = file("shelf_items.json")
        if (!f.exists()) return emptyMap()
        return try {
            val root = JSONObject(f.readText())
            HashMap<String, TitleItem>(root.length()).apply {
                root.keys().forEach { id ->
                    val o = root.optJSONObject(id) ?: return@forEach
                    put(id, titleItemFromJson(o))
                }
            }
        } catch (_: Exception) { emptyMap() }
    }

    @Synchronized
    fun saveState(verdicts: Map<String, Verdict>, prefs: Prefs, taste: TasteVector = TasteVector()) {
        try {
            val varr = JSONArray()
            // Only the map values are stored; loadVerdicts rebuilds the keys from each titleId.
            verdicts.values.forEach {
                varr.put(
                    JSONObject()
                        .put("titleId", it.titleId).put("kind", it.kind.name)
                        .put("myRating", it.myRating).put("at", it.at).put("pinned", it.pinned)
                )
            }
            val root = JSONObject()
                .put("verdicts", varr)
                .put("prefs", prefsToJson(prefs))
                .put("taste", JSONObject()
                    .put("genres", scoresJson(taste.genreScores))
                    .put("directors", scoresJson(taste.directorScores))
                    .put("tags", scoresJson(taste.tagScores)))
            file("state.json").writeText(root.toString())
        } catch (_: Exception) {}
    }

    /**
     * Zero scores are dropped; for example, {"drama": 3, "noir": 0} is stored as {"drama": 3}, so
     * a score reset to 0 simply disappears.
     */
    private fun scoresJson(m: Map<String, Int>): JSONObject =
        JSONObject().also { obj -> m.forEach { (k, v) -> if (v != 0) obj.put(k, v) } }

    /** Вкус живёт в state.json рядом с вердиктами. */
    fun loadTaste(): TasteVector {
        // readScores fills v's maps in place, so a failure partway returns a partly filled taste.
        val v = TasteVector()
        val f = file("state.json")
        if (!f.exists()) return v
        try {
            val t = JSONObject(f.readText()).optJSONObject("taste") ?: return v
            readScores(t, "genres", v.genreScores)
            readScores(t, "directors", v.directorScores)
            readScores(t, "tags", v.tagScores)
        } catch (_: Exception) {}
        return v
    }

    private fun readScores(obj: JSONObject, key: String, into: MutableMap<String, Int>) {
        val n = obj.optJSONObject(key) ?: return
        // Values are added to the existing map, overwriting equal keys; optInt turns non-numeric
        // values into 0.
        n.keys().forEach { into[it] = n.optInt(it) }
    }

    fun loadVerdicts(): Map<String, Verdict> {
        val out = mutableMapOf<String, Verdict>()
        val f = file("state.json")
        if (!f.exists()) return out
        try {
            val root = JSONObject(f.readText())
            val varr = root.optJSONArray("verdicts") ?: JSONArray()
            for (i in 0 until varr.length()) {
                // getJSONObject and getString throw on a bad entry, and the catch sits outside the
                // loop, so one malformed verdict stops the read: earlier verdicts are kept and
                // later ones are lost.
                val o = varr.getJSONObject(i)
                val v = Verdict(
                    titleId = o.getString("titleId"),
                    kind = runCatching {
                        // An unknown or missing kind falls back to SKIP instead of dropping the
                        // verdict.
                        VerdictKind.valueOf(o.optString("kind"))
                    }.getOrDefault(VerdictKind.SKIP),
                    myRating = o.optInt("myRating"),
                    at = o.optLong("at"),
                    pinned = o.optBoolean("pinned"),
                )
                // With duplicate titleIds, the last entry in the array wins.
                out[v.titleId] = v
            }
        } catch (_: Exception) {}
        return out
    }

    fun loadPrefs(): Prefs {
        val f = file("state.json")
        if (!f.exists()) return Prefs()
        return try {
            // A missing prefs section and a parse failure both yield the default Prefs().
            JSONObject(f.readText()).optJSONObject("prefs")?.let { prefsFromJson(it) } ?: Prefs()
        } catch (_: Exception) { Prefs() }
    }

    /** Лог событий просмотра в watchlog.json. */
    @Synchronized
    fun saveWatchLog(events: List<WatchEvent>) {
        try {
            // храним только последние 5000 событий
            val keep = events.takeLast(MAX_WATCH_LOG)
            val arr = JSONArray()
            keep.forEach { arr.put(watchEventToJson(it)) }
            // Unlike the other files, the root here is a bare JSON array.
            file("watchlog.json").writeText(arr.toString())
        } catch (_: Exception) {}
    }

    fun loadWatchLog(): List<WatchEvent> {
        val f = file("watchlog.json")
        if (!f.exists()) return emptyList()
        return try {
            val arr = JSONArray(f.readText())
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    // Non-object entries are skipped, but an exception from watchEventFromJson
                    // discards the whole log and yields an empty list.
                    val o = arr.optJSONObject(i) ?: continue
                    add(watchEventFromJson(o))
                }
            }
        } catch (_: Exception) { emptyList() }
    }
}
