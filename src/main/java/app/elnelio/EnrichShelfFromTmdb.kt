/*
 * Looks up each candidate on TMDB by IMDb id, one at a time, collecting cards to remove, missing
 * TMDB ids and languages, and Russian text. It then asks Wikidata for Russian titles that are
 * still missing. All results are keyed by card id and returned in an EnrichOutcome instead of
 * being written onto the cards.
 */
package app.elnelio

import kotlinx.coroutines.delay

// ───────────────────────────── Обогащение карточек ─────────────────────────────

/**
 * Обогащение карточек: /find вытаскивает genre_ids → анимацию (id 16) отмечаем на удаление,
 * плюс tmdb_id и оригинальный язык. Затем, если у карточки нет русского названия, идём в wikidata.
 */
suspend fun enrichShelfFromTmdb(candidates: List<TitleItem>, tmdbKey: String): EnrichOutcome {
    val overviewMap = LinkedHashMap<String, Pair<String, String>>() // imdbId → (title, overview)
    val animeRemove = LinkedHashSet<String>()
    val tmdbIdMap = LinkedHashMap<String, Int>()
    val langMap = LinkedHashMap<String, String>()
    val needWiki = ArrayList<String>()
    for (card in candidates) {
        val info = Api.tmdbFindByImdbId(tmdbKey, card.id)
        if (info != null) {
            if (16 in info.genreIds) {
                // A card in genre 16 only gets the removal mark: it still waits 150 ms, but it
                // skips id, language and Russian-text collection and is never sent to Wikidata.
                animeRemove.add(card.id); delay(150L); continue
            }
            if (info.tmdbId > 0 && card.tmdbId == 0) tmdbIdMap[card.id] = info.tmdbId
            if (info.origLang.isNotBlank() && card.origLang.isBlank()) langMap[card.id] = info.origLang
        }
        // TMDB text counts as Russian only when it contains Cyrillic and the card's own text does
        // not; a null lookup leaves both values blank.
        val ruT = if (info != null && info.title.isNotBlank() && info.title.hasCyrillic() && !card.title.hasCyrillic()) info.title else ""
        val ruO = if (info != null && info.overview.isNotBlank() && info.overview.hasCyrillic() && !card.overview.hasCyrillic()) info.overview else ""
        if (ruT.isNotBlank() || ruO.isNotBlank()) overviewMap[card.id] = ruT to ruO
        // wikidata нужна, только когда русского названия нет ни в карточке, ни в TMDB.
        if (!card.title.hasCyrillic() && ruT.isBlank()) needWiki.add(card.id)
        delay(150L)
    }
    val byId = candidates.associateBy { it.id }
    // Wikidata is queried 20 ids per call, so 45 ids give calls of 20, 20 and 5, each followed by
    // a 500 ms pause.
    for (batch in needWiki.chunked(20)) {
        for ((imdbId, ru) in Api.wikidataRuByImdbIds(batch)) {
            val card = byId[imdbId] ?: continue
            val cur = overviewMap[card.id] ?: ("" to "")
            val newT = if (ru.first.isNotBlank() && ru.first.hasCyrillic() && !card.title.hasCyrillic()) ru.first else cur.first
            // The Wikidata overview is used only where TMDB supplied none, while a qualifying
            // Wikidata title is taken directly.
            val newO = if (ru.second.isNotBlank() && ru.second.hasCyrillic() && !card.overview.hasCyrillic() && cur.second.isBlank()) ru.second else cur.second
            if (newT.isNotBlank() || newO.isNotBlank()) overviewMap[card.id] = newT to newO
        }
        delay(500L)
    }
    return EnrichOutcome(overviewMap, animeRemove, tmdbIdMap, langMap)
}
