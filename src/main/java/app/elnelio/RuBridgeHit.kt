package app.elnelio

/** Русский слой, добытый мостом для одной карточки. */
data class RuBridgeHit(val id: String, val title: String, val overview: String)
