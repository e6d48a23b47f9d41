package app.elnelio

/**
 * Each default builds a new map per instance, typed as read-only Map.
 */
data class TasteVector(
    val genreScores: Map<String, Int> = mutableMapOf(),
    val directorScores: Map<String, Int> = mutableMapOf(),
    val tagScores: Map<String, Int> = mutableMapOf()
)
