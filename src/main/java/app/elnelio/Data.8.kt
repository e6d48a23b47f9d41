package app.elnelio

import kotlin.random.Random
import org.json.JSONObject

// ── Матч-сессия ────────────────────────────────────────────────────────────────

/**
 * Парсит событие из JSON-пейлоада; null на любом нарушении: иная схема/версия, плохой код,
 * пустой device/тайтл, неизвестный тип.
 */
fun matchEventFromJson(raw: String): MatchEvent? = try {
    val j = JSONObject(raw)
    // A missing version reads as -1, so only payloads with v exactly 1 pass.
    if (j.optInt("v", -1) != 1) null
    else {
        // A missing type makes getString throw. runCatching then maps that to null, like an
        // unknown name.
        val type = runCatching { MatchEventType.valueOf(j.getString("type")) }.getOrNull() ?: return null
        val code = j.optString("code", "")
        // The code must be exactly four digit characters.
        if (code.length != 4 || !code.all { it.isDigit() }) return null
        val device = j.optString("device", "")
        if (device.isBlank()) return null
        val verdict = j.optString("verdict", "").takeIf { it.isNotEmpty() }?.let {
            // A missing or empty verdict leaves it null. A non-empty name that is not a
            // VerdictKind rejects the whole event.
            runCatching { VerdictKind.valueOf(it) }.getOrNull() ?: return null
        }
        val deck = mutableListOf<MatchDeckCard>()
        j.optJSONArray("deck")?.let { a ->
            for (i in 0 until a.length()) {
                // A non-object element throws here, and the outer catch turns that into null.
                val o = a.getJSONObject(i)
                // An unknown or missing card type falls back to MOVIE rather than rejecting the
                // card.
                val type = runCatching { MediaType.valueOf(o.optString("type", "MOVIE")) }.getOrDefault(MediaType.MOVIE)
                deck.add(MatchDeckCard(o.optString("id", ""), o.optString("title", ""), o.optInt("year", 0),
                    o.optString("poster", "").takeIf { it.isNotEmpty() }, o.optString("overview", ""), type))
            }
            // One card with a blank id or title rejects the whole event. A missing deck array
            // gives an empty deck instead.
            if (deck.any { it.id.isBlank() || it.title.isBlank() }) return null
        }
        val titleId = j.optString("titleId", "")
        val face = j.optInt("face", 0)
        // When absent, index is -1, face is 0 and at is 0.
        val index = j.optInt("index", -1)
        val at = j.optLong("at", 0)
        MatchEvent(type, device, code, titleId, verdict, deck, face, index, at)
    }
} catch (_: Exception) { null }

/** Брокеры MQTT по умолчанию; обе стороны берут один список. */
fun matchBrokers(): List<MatchBroker> = listOf(
    MatchBroker("broker.hivemq.com", 8883, true),
    MatchBroker("broker.emqx.io", 8883, true),
    MatchBroker("broker.hivemq.com", 1883, false),
)

/** URI брокера для фабрики: `ssl://host:port` или `tcp://host:port`. */
fun matchBrokerUri(b: MatchBroker): String = (if (b.tls) "ssl://" else "tcp://") + b.host + ":" + b.port

/**
 * Задержка переподключения с экспоненциальным ростом и потолком: 1000 мс, каждый шаг ×2,
 * потолок 30000 мс. attempt<0 → 1000 мс; гигантский attempt не переполняет (clamp шагов до 5: 1→2→4→8→16→30 c).
 */
fun matchReconnectDelayMs(attempt: Int): Long {
    if (attempt < 0) return 1000L
    var d = 1000L
    // The loop runs at most five times, so a huge attempt cannot overflow. The fifth doubling
    // gives 32000 ms, which the cap cuts to 30000. For example, attempt 3 gives 8000 ms.
    for (i in 0 until attempt.coerceAtMost(5)) d *= 2
    return d.coerceAtMost(30000L)
}

/**
 * Взаимный матч по одному тайтлу: оба решения по [id] — WANT. [my] — мой набор,
 * [partner] — набор партнёра. Чистая функция — юнит-тестируема.
 */
fun matchIsMutualWant(my: Map<String, VerdictKind>, partner: Map<String, VerdictKind>, id: String): Boolean =
    my[id] == VerdictKind.WANT && partner[id] == VerdictKind.WANT

/**
 * Новые взаимные матчи ([alreadyMatched] исключает повторные алерты): id из [my], отвеченные и взаимные.
 * Чистая функция — юнит-тестируема.
 */
fun matchNewMatches(alreadyMatched: Set<String>, my: Map<String, VerdictKind>, partner: Map<String, VerdictKind>): List<String> =
    my.keys.filter { it !in alreadyMatched && matchIsMutualWant(my, partner, it) }

/**
 * Политика догонки: хосту при JOIN от другого устройства ([e.device] ≠ [myDevice]) переиграть
 * колоду для присоединившегося гостя. Решение вынесено в чистую функцию, чтобы покрыть тестами.
 */
fun matchHostReplaysOnJoin(isHost: Boolean, e: MatchEvent, myDevice: String): Boolean =
    isHost && e.type == MatchEventType.JOIN && e.device != myDevice

/** Новый 12-hex device id: [random] инжектится, чтобы тест seed'ил детерминированно. */
fun newMatchDeviceId(random: Random): String {
    val chars = "0123456789abcdef"
    // Each of the 12 characters is one of 16, giving 48 random bits.
    return buildString(12) { repeat(12) { append(chars[random.nextInt(16)]) } }
}

// ── Сводка фильтров персоны ──────────────────────────────────────────────────────

/**
 * Однострочная сводка активных фильтров из [Prefs] для шапки ленты: «Фильтры: боевик,
 * фантастика, только фильмы». Из жанров берутся первые два. Чистая функция — юнит-тестируема.
 */
fun matchFiltersSummary(prefs: Prefs): String {
    val parts = mutableListOf<String>()
    // With genres [a, b, c] and typeFilter MOVIE, the result is "Фильтры: a, b, только фильмы".
    if (prefs.genres.isNotEmpty()) parts.add(prefs.genres.take(2).joinToString(", "))
    when (prefs.typeFilter) {
        "MOVIE" -> parts.add("только фильмы")
        "SERIES" -> parts.add("только сериалы")
    }
    // An unrecognised typeFilter or context adds nothing.
    when (prefs.context) {
        "TOGETHER" -> parts.add("вдвоём")
        "BED" -> parts.add("перед сном")
        "ROAD" -> parts.add("в дорогу")
        "ALONE" -> parts.add("смотрю один")
        "FRIENDS" -> parts.add("с друзьями")
        "FAMILY" -> parts.add("с семьёй")
    }
    if (prefs.freeText.isNotBlank()) parts.add("по описанию")
    // If nothing is active, this returns a fixed "any" text rather than a bare prefix.
    return if (parts.isEmpty()) "Фильтры: любые" else "Фильтры: " + parts.joinToString(", ")
}

// ── Итоги вечера ─────────────────────────────────────────────────────────────

/** Короткий «тип» по топ-жанру — для блока итогов. null/неизвестный → нейтральный дефолт. */
fun statsTypeBlurb(topGenreRu: String?): String = when (topGenreRu) {
    "Мелодрама" -> "Вы верите в чувства — и в то, что они стоят целого фильма."
    "Фэнтези" -> "Вы выбираете сказку для взрослых: магия, легенды, походы."
    "Детектив" -> "Вы включаетесь, когда есть загадка и её надо распутать."
    "Вестерн" -> "Вам по душе простор, пыль и честная дуэль в финале."
    "Приключения" -> "Вы идёте за дорогой: новые миры важнее знакомых улиц."
    "Военное" -> "Вы смотрите про долг и цену — без пафоса и без вранья."
    "Мистика" -> "Вам интересно то, что не объясняется с первого взгляда."
    "Семейное" -> "Ваш вечер — это кто-то рядом и фильм, который не пугает."
    "Документальное" -> "Вы идёте за реальностью — она интереснее выдумки."
    "История" -> "Вы любите эпохи: костюмы, судьбы и время крупным планом."
    "Триллер" -> "Вам нужен саспенс — и чтобы оторваться было невозможно."
    "Детское" -> "В доме есть маленький зритель — и его вкус теперь ваш."
    "Боевик" -> "Вам нужен темп: погони, взрывы и герой, который не сдаётся."
    "Драма" -> "Вы идёте за чувством: истории, после которых хочется помолчать."
    "Ужасы" -> "Вы любите щекотать нервы — и включаете свет после титров."
    "Музыка" -> "Вам важнее ритм и настроение, чем сюжетные повороты."
    "Фантастика" -> "Вас тянет к большим идеям — космос, будущее, другие миры."
    "Криминал" -> "Вас манит изнанка: тёмные схемы и те, кто в них играет."
    "Комедия" -> "Вы лечитесь смехом и цените то, что можно пересмотреть."
    else -> "Вы берёте разное — и в этом ваш почерк: вкус шире одного жанра."
}
