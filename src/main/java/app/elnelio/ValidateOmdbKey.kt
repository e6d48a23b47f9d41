package app.elnelio

/** Probe a saved OMDb key through [Api.omdbProbe]. */
internal fun probeOmdbKey(key: String): TmdbKeyCheck = Api.omdbProbe(key)
