package app.elnelio

/**
 * A named, saved set of filters; the filter snapshot is kept as [Prefs].
 */
data class FilterPreset(val id: String, val name: String, val emoji: String, val prefs: Prefs)
