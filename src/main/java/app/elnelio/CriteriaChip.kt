package app.elnelio

/** A criteria filter chip: its key, display label, and whether it came from text. */
data class CriteriaChip(
    val key: String,
    val label: String,
    val fromText: Boolean = false
)
