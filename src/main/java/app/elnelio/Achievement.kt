package app.elnelio

/** One achievement and the progress made toward its goal. */
data class Achievement(
    val id: String,
    val emoji: String,
    val title: String,
    val note: String,
    val unlocked: Boolean,
    val progress: Int,
    val goal: Int,
)
