/*
 * Runs a genre-term search through one shared circuit breaker; a blank term or a missing response
 * body yields null.
 */
package app.elnelio

internal object ItunesApi {
    val itunesBreaker = CircuitBreaker { System.currentTimeMillis() }

    fun search(genreTerm: String, limit: Int = 200): List<TitleItem>? {
        if (genreTerm.isBlank()) return null
        val url = itunesSearchUrl(genreTerm, limit)
        val body = Api.getJsonResilient(url, itunesBreaker, "itunes") ?: return null
        return parseItunesResults(body)
    }
}
