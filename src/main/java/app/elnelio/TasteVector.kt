package app.elnelio

/**
 * Each default builds a new map per instance, typed as MutableMap so scores are updated in place.
 */
data class TasteVector(
    val genreScores: MutableMap<String, Int> = mutableMapOf(),
    val directorScores: MutableMap<String, Int> = mutableMapOf(),
    val tagScores: MutableMap<String, Int> = mutableMapOf()
)
