package app.elnelio

/** Probe a Kinopoisk Unofficial API key. */
internal fun probeKpKey(key: String): TmdbKeyCheck = KinopoiskApi.probe(key)
