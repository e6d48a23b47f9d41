/*
 * Groups accent and base colour ints with an optional glow colour.
 */
package app.elnelio

data class PaletteColors(
    val accent: Int,
    val base: Int,
    val glow: Int?
)
