/*
 * Immutable bundle of Compose colors plus a dark flag, compared and copied as one value.
 */
package app.elnelio

import androidx.compose.ui.graphics.Color

data class StatsPalette(
    val dark: Boolean,
    val bg: Color,
    val card: Color,
    val border: Color,
    val accent: Color,
    val coral: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val track: Color,
)
