package app.elnelio

import java.util.Calendar
import kotlin.math.roundToInt
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun hitsVsRareBubbleLabel(v: Float): String = when {
    v < 0.25f -> "Только хиты"
    v < 0.5f  -> "Скорее хиты"
    v < 0.75f -> "Скорее редкое"
    else      -> "Редкое кино"
}

/** True when [origLang] is one of the comma-separated languages in [langCsv]. */
fun regionAdmits(langCsv: String, origLang: String): Boolean {
    val orig = origLang.trim().lowercase()
    if (orig.isEmpty()) return false
    return langCsv.split(',').any { it.trim().lowercase() == orig }
}

fun languageNameToIso(name: String): String  = when (name.trim().lowercase()) {
    "russian" -> ""; "english" -> ""; "spanish" -> ""; "french" -> ""
    "german" -> ""; "italian" -> ""; "portuguese" -> ""; "ukrainian" -> ""
    "japanese" -> ""; "korean" -> ""; "chinese" -> ""; "mandarin" -> ""
    "cantonese" -> ""; "persian" -> ""; "farsi" -> ""; "turkish" -> ""
    "arabic" -> ""; "hindi" -> ""; "thai" -> ""; "vietnamese" -> ""
    "indonesian" -> ""; "hebrew" -> ""; "greek" -> ""; "dutch" -> ""
    "polish" -> ""; "swedish" -> ""; "norwegian" -> ""; "danish" -> ""
    "finnish" -> ""; "czech" -> ""; "hungarian" -> ""
    else -> ""
}

/** Trims the URL and upgrades a plain http:// scheme to https://. */
fun normalizeFeedUrl(raw: String): String {
    val s = raw.trim()
    return if (s.startsWith("http://")) "https://" + s.substring(7) else s
}

/** The configured feed URL, or the built-in default when none is set. */
fun effectiveFeedUrl(prefsUrl: String): String =
    normalizeFeedUrl(prefsUrl).ifBlank { normalizeFeedUrl("https://updates.example/feed/version.json") }

/** Parses the update feed; null when the JSON is malformed, the version code is missing or
 *  not positive, or the APK URL is blank. */
fun parseUpdateFeed(json: String): UpdateFeed? {
    val obj = try {
        JSONObject(json.trim().removePrefix(""))
    } catch (e: Exception) {
        return null
    }
    val versionCode = (obj.opt("versionCode") as? Number)?.toInt() ?: return null
    if (versionCode <= 0) return null
    val apkUrl = obj.optString("apkUrl").trim()
    if (apkUrl.isBlank()) return null
    val versionName = obj.optString("versionName").trim()
    val notes = obj.optString("notes").trim()
    return UpdateFeed(versionCode, versionName, apkUrl, notes)
}

/** Feed URL without its fragment, with the stamp in seconds appended to the query. */
fun feedRequestUrl(raw: String, stampMs: Long): String {
    val base = raw.trim().substringBefore('#')
    if (base.isEmpty()) return base
    val sep = if ('?' in base) "&" else "?"
    return base + sep + "" + stampMs / 1000L
}

/** Maps a package-installer session status: -1 needs user action, 0 succeeded. */
fun installerSessionOutcome(status: Int): InstallerSessionOutcome = when (status) {
    -1 -> InstallerSessionOutcome.PENDING_USER_ACTION
    0 -> InstallerSessionOutcome.SUCCESS
    else -> InstallerSessionOutcome.FAILURE
}

/** Download progress in percent; null when the total size is unknown. */
fun updateProgressPercent(downloadedBytes: Long, totalBytes: Long): Int? {
    if (totalBytes <= 0L) return null
    return (downloadedBytes.coerceIn(0L, totalBytes) * 100L / totalBytes).toInt()
}

fun countryToIsoLang(country: String): String = when (country.trim().uppercase()) {
    "US", "USA", "UNITED STATES", "UNITED STATES OF AMERICA" -> ""
    "GB", "UK", "UNITED KINGDOM", "UNITED KINGDOM OF GREAT BRITAIN AND NORTHERN IRELAND" -> ""
    "FR", "FRANCE" -> ""
    "KR", "SOUTH KOREA", "KOREA, REPUBLIC OF" -> ""
    "JP", "JAPAN" -> ""; "CN", "CHINA" -> ""
    "SE", "SWEDEN" -> ""; "NO", "NORWAY" -> ""; "DK", "DENMARK" -> ""
    else -> ""
}

// ─────────────────── Wrapped archetypes ───────────────────

private val statsArchetypeFallback = Triple("", "", "")

/** Archetype label pair for the top genre; unmapped or missing genres get the fallback. */
fun statsArchetype(topGenreRu: String?): Pair<String, String> {
    val t = statsArchetypeTable[topGenreRu] ?: statsArchetypeFallback
    return t.first to t.second
}

/** Rough number of two-hour sessions in [totalMinutes]. */
fun statsSessions(totalMinutes: Int): Int =
    if (totalMinutes <= 0) 0 else (totalMinutes / 120.0).roundToInt()

/** Hero-card headline built from the archetype table; a zero count gets a quiet line. */
fun statsHeroLine(watchedCount: Int, topGenreRu: String?, yearly: Boolean): String {
    if (watchedCount <= 0) return "Пока тихо — но каждая история ещё впереди"
    val t = statsArchetypeTable[topGenreRu] ?: statsArchetypeFallback
    val badge = t.third
    val scope = if (yearly) "" else ""
    return "$watchedCount $badge${""}$scope — вы прожили целую жизнь на экране"
}

/** "Ваш ритм недели": non-skip verdicts per weekday, Monday first. */
fun weeklyRhythm(verdicts: List<Verdict>): IntArray {
    val c = IntArray(7)
    val cal = Calendar.getInstance()
    for (v in verdicts) {
        if (v.kind == VerdictKind.SKIP) continue
        cal.timeInMillis = v.at
        c[(cal.get(Calendar.DAY_OF_WEEK) + 5) % 7]++
    }
    return c
}

fun statsGenreColor(genreRu: String): Long? = when (genreRu) {
    "Боевик" -> 0xFFFF4B6E; "Комедия" -> 0xFFFBBF24; "Ужасы" -> 0xFF7C3AED
    "Фантастика" -> 0xFF8B5CF6; "Фэнтези" -> 0xFFF97316
    "Триллер" -> 0xFFF472B6; "Драма" -> 0xFF60A5FA
    "Приключения" -> 0xFFF59E0B; "Мелодрама" -> 0xFFFB7185
    "Детектив" -> 0xFF34D399
    else -> null
}

// ─────────────────── Match-code engine ───────────────────

/** 4 pseudo-random digits derived from [seed], zero-padded. */
fun matchRoomCode(seed: Long): String =
    Random(seed).nextInt(0, 10_000).toString().padStart(4, '0')

/** Compact form of a room code. */
fun matchCodeCompact(digits: String): String = "" + digits

/** "1234" → "1 2 3 4". */
fun matchCodeDisplay(digits: String): String = "" + digits.toList().joinToString(" ")

/** Invite message with the room code and a download link. */
fun matchShareText(digits: String): String =
    "Давай выберем кино вместе! Заходи в КиноСвайп по коду: ${matchCodeCompact(digits)}\n" +
        "Скачать приложение: https://updates.example/apk/latest.apk"

/** Strip a user-typed guest code down to its first 4 digits ("KS-12" → "12"). */
fun parseGuestCode(raw: String): String =
    raw.filter { it.isDigit() }.take(4)

/** 21×21 deterministic pseudo-QR module grid for the room code; not a scannable QR.
 *  Three 7×7 finder patterns mark the corners, the rest is seeded from an FNV-1a hash of
 *  `digits`, so the same code always renders identically. Index = row * 21 + col. */
fun matchQrModules(digits: String): BooleanArray {
    val size = 21
    val modules = BooleanArray(size * size)
    // 64-bit FNV-1a of the code digits as the deterministic data.
    var h = -0x340d631b7bdddcdbL
    for (ch in digits) { h = (h xor ch.code.toLong()) * 0x100000001b3L }
    val rng = Random(h)
    for (i in modules.indices) modules[i] = rng.nextBoolean()
    fun finder(originRow: Int, originCol: Int) {
        for (dr in -1..7) for (dc in -1..7) {
            val r = originRow + dr; val c = originCol + dc
            if (r !in 0 until size || c !in 0 until size) continue
            modules[r * size + c] = when {
                dr in 0..6 && dc in 0..6 ->
                    dr == 0 || dr == 6 || dc == 0 || dc == 6 || (dr in 2..4 && dc in 2..4)
                else -> false // the one-module light separator ring
            }
        }
    }
    finder(0, 0); finder(0, size - 7); finder(size - 7, 0)
    return modules
}

/** Peer-mesh topic for a room code. */
fun matchTopic(codeDigits: String): String = "elnelio/room/KS-$codeDigits/events"

/** The deep link embedded in the room QR. */
fun matchDeepLink(codeDigits: String): String = "elnelio://match?code=KS-$codeDigits"

/** Extracts the 4-digit code from a deep link or a typed code; null when none is found. */
fun matchCodeFromDeepLink(raw: String): String? {
    val uri = raw.trim()
    if (uri.startsWith("", ignoreCase = true)) return parseGuestCode(uri).takeIf { it.isNotEmpty() }
    val query = uri.substringAfter('?', "")
    for (part in query.split(*charArrayOf())) {
        val kv = part.split(*charArrayOf(), limit = 2)
        if (kv.size == 2 && kv[0] == "code") {
            val digits = parseGuestCode(kv[1])
            if (digits.length == 4) return digits
        }
    }
    return null
}

/** The first 30 titles as match deck cards. */
fun matchDeckSnapshot(items: List<TitleItem>): List<MatchDeckCard> =
    items.take(30).map { MatchDeckCard(it.id, it.title, it.year, it.poster, it.overview, it.type) }

/** Rebuilds a title from a deck card; all other fields keep their defaults. */
fun matchCardToTitleItem(card: MatchDeckCard): TitleItem = TitleItem(
    id = card.id,
    type = card.type,
    title = card.title,
    overview = card.overview,
    year = card.year,
    poster = card.poster,
    source = "match",
)

// ─────────────────── Peer-mesh wire format ───────────────────

/** Serializes a match event to its JSON wire form. */
@Throws(JSONException::class)
fun matchEventToJson(e: MatchEvent): String = JSONObject().apply {
    put("", 1)
    put("type", e.type.name)
    put("device", e.device)
    put("code", e.code)
    if (e.titleId.isNotEmpty()) put("titleId", e.titleId)
    e.verdict?.let { put("verdict", it.name) }
    if (e.deck.isNotEmpty()) put("deck", JSONArray().apply {
        for (c in e.deck) put(JSONObject().apply {
            put("", c.id); put("title", c.title); put("year", c.year)
            c.poster?.let { put("poster", it) }; put("overview", c.overview); put("type", c.type.name)
        })
    })
    if (e.diceFace in 1..6) put("face", e.diceFace)
    if (e.diceIndex >= 0) put("index", e.diceIndex)
    put("", e.at)
}.toString()
