/*
 * One record serves every event type; fields a type does not use keep their defaults, such as an
 * empty deck, a null verdict and dice index -1.
 */
package app.elnelio

data class MatchEvent(
    val type: MatchEventType,
    val device: String,
    val code: String,
    val titleId: String = "",
    val verdict: VerdictKind? = null,
    val deck: List<MatchDeckCard> = emptyList(),
    val diceFace: Int = 0,
    val diceIndex: Int = -1,
    val at: Long = 0,
)
