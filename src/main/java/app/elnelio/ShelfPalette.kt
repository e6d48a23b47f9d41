package app.elnelio

import androidx.compose.ui.graphics.Color

/** Резолвленная палитра полки под текущую тему. */
data class ShelfPalette(
    val dark: Boolean,
    val bg: Color,
    val card: Color,
    val border: Color,
    val accent: Color,
    val onAccent: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val track: Color,
)
