/*
 * Shared corner radii in dp, from thin hairline edges up to large cards.
 */
package app.elnelio

import androidx.compose.ui.unit.dp

/** Радиусы скругления. */
object Radii {
    val hairline = 6.dp
    val chip = 10.dp
    val panel = 16.dp
    val card = 26.dp
}
