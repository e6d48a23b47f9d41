package app.elnelio

/** One genre with its count and share. */
data class RecapGenre(val key: String, val label: String, val count: Int, val share: Int)
