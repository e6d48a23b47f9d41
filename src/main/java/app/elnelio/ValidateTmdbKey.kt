package app.elnelio

/** Probe a user-supplied TMDB key against the API itself through [Api.checkTmdbKey]. */
internal fun probeTmdbKey(key: String): TmdbKeyCheck = Api.checkTmdbKey(key)
